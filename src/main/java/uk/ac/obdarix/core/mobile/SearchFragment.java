/*
 * A search screen whose options menu toggles extra filter rows and asks the host to refresh, and
 * whose Search button gathers the filled-in fields into a flat list of name/value strings for the
 * host activity. The host must implement SearchListener, which onAttach enforces. onStart looks up
 * the keyword field and button through the activity, so the click handler relies on onStart having
 * run. The advancedSearch flag ties the menu item's state, the visibility of the filter rows and
 * the fields the search reads together.
 */
package uk.ac.obdarix.core.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class SearchFragment extends Fragment {
	
	SearchListener mActivityListener;
	private EditText searchKeyword;
	/**
	 * When false, only the keyword field is read. The menu item flips it, and it is read again
	 * whenever the menu is rebuilt or Search is pressed.
	 */
	private boolean advancedSearch=false;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search, menu);
		// Toggle Advanced search icon
		if(advancedSearch && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			MenuItem item=menu.findItem(R.id.menu_advanced);
			item.setIcon(R.drawable.ic_action_simple);
			item.setTitle("Simple");
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=true;
		switch (item.getItemId()){
		case R.id.menu_advanced:
			// Flip first, then relabel the item to offer the opposite mode. Advanced rows visible
			// means the item reads "Simple".
			advancedSearch=!advancedSearch;
			if(advancedSearch){
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					item.setIcon(R.drawable.ic_action_simple);
				}
				item.setTitle("Simple");
			}else{
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					item.setIcon(R.drawable.ic_action_paste);
				}
				item.setTitle("Advanced");
			}
			showAdvanced(advancedSearch);
			break;
		case R.id.menu_refresh:
			mActivityListener.onRefresh();
			break;
		default:
			// Ids not handled here go to the superclass, and its answer is returned.
			handled=super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	private void showAdvanced(boolean visible){
		Activity activity=getActivity();
		
		// GONE rather than INVISIBLE, so hidden rows take up no space.
		int visibility=View.GONE;
		if(visible)
			visibility=View.VISIBLE;
		// Show search attributes
		activity.findViewById(R.id.trFilterTitle).setVisibility(visibility);
		activity.findViewById(R.id.trFilterAuthor).setVisibility(visibility);
		activity.findViewById(R.id.trFilterPublisher).setVisibility(visibility);
		activity.findViewById(R.id.trFilterDate).setVisibility(visibility);
		// Keyword label follows the same visibility as the attributes
		View filterKeyword=activity.findViewById(R.id.tvFilterKeyword);
		// Only this label is null-checked. The four filter rows are dereferenced directly.
		if(filterKeyword!=null)
			filterKeyword.setVisibility(visibility);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.search, container, false);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu is never invoked.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	// A host that lacks the interface fails here, and the error message names the
        	// activity.
        	mActivityListener = (SearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RefreshListener");
        }
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
			// Each time the fragment is shown again, the host refreshes and the action bar
			// switches to tabs with no title or up arrow.
			mActivityListener.onRefresh();
			// Hide the ActionBar title and use tab navigation
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				getActivity().getActionBar().setDisplayShowTitleEnabled(false);
				getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
			}
		}
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The views are looked up through the activity and the listener is rebound on every start.
		searchKeyword=(EditText)getActivity().findViewById(R.id.etSearchKeyword);
		Button btn=(Button)getActivity().findViewById(R.id.btnMainSearch);
		btn.setOnClickListener(searchListener);
	}
	
	View.OnClickListener searchListener=new View.OnClickListener() {
		
		public void onClick(View view) {
			// Names and values alternate. Keyword "cats" plus title "Dune" in advanced mode gives
			// [default, cats, title, Dune]. Advanced fields are skipped when the flag is false.
			ArrayList<String> params=new ArrayList<String>();
			String keyword="";
			if(!searchKeyword.getText().toString().equals("")){
				keyword=searchKeyword.getText().toString();
				params.add("default");
				params.add(keyword);
			}
			EditText etSearch;
			if(advancedSearch){
				etSearch=(EditText)getActivity().findViewById(R.id.etSearchTitle);
				if(etSearch!=null && !etSearch.getText().toString().equals("")){
					params.add("title");
					params.add(etSearch.getText().toString());
				}
				etSearch=(EditText)getActivity().findViewById(R.id.etSearchAuthor);
				if(etSearch!=null && !etSearch.getText().toString().equals("")){
					params.add("author");
					params.add(etSearch.getText().toString());
				}
				etSearch=(EditText)getActivity().findViewById(R.id.etSearchPublisher);
				if(etSearch!=null && !etSearch.getText().toString().equals("")){
					params.add("publisher");
					params.add(etSearch.getText().toString());
				}
				etSearch=(EditText)getActivity().findViewById(R.id.etSearchDate);
				if(etSearch!=null && !etSearch.getText().toString().equals("")){
					params.add("date");
					params.add(etSearch.getText().toString());
				}
			}
			// An empty list only shows a toast, and onSearch is not called.
			if(params.size()==0){
				Toast.makeText(getActivity(), "Nothing to search.", Toast.LENGTH_SHORT).show();
			}else{
				mActivityListener.onSearch(params);
			}
			
			// The keyboard is hidden whether or not a search was sent.
			InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchKeyword.getWindowToken(), 0);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
    }
	/**
	 * The host implements this interface to receive the paired parameter list and refresh
	 * requests.
	 */
	public interface SearchListener{
		public void onSearch(ArrayList<String> params);
		public void onRefresh();
	}
}
