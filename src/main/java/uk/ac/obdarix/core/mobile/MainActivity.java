package uk.ac.obdarix.core.mobile;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.ArrayList;

import uk.ac.obdarix.model.SearchResult;
import uk.ac.obdarix.model.SearchResults;

/**
 * This activity is the core activity of this Android application. The 
 * activities bar is provided here and handlers are provided to update the UI. 
 *
 */
public class MainActivity extends FragmentActivity implements ArticleListFragment.SelectionListener, SearchFragment.SearchListener, DetailsFragment.UpdateListener 
{
	/**
	 * These must match tab positions, because the listener switches on getPosition(). The tabs are
	 * added in this order below.
	 */
	public static final int TAB_SEARCH = 0;
	public static final int TAB_SAVED = 1;
	public static final int TAB_HISTORY = 2;

	public static final int MENU_SEARCH = Menu.FIRST + 1;
	public static final int MENU_HISTORY = Menu.FIRST + 2;
	public static final int MENU_SAVED = Menu.FIRST + 4;
	public static final int MENU_PREFERENCES = Menu.FIRST + 3;
	
	/**
	 * Saved-state key that records whether the search form is hidden.
	 */
	public static final String BUNDLE_IDENTIFIER_SEARCH_HIDDEN = "search_fragment_hidden";

	/**
	 * Initialises the menu with a 'Library' and 'History' item if the Android version is older than 3.0. 
	 * Else the functionality provided by these items is handled through tabs attached to the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Before Honeycomb there are no action bar tabs, so Library and History come from the menu
		// instead.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			menu.add(Menu.NONE, MENU_SAVED, Menu.NONE, "Library").setIcon(R.drawable.ic_menu_archive);
			menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, "History").setIcon(android.R.drawable.ic_menu_recent_history);
		}

		return true;
	}

	/**
	 * The action for when a menu item is selected. Each item has some associated actions in here
	 * which manipulate the activities' views and fragments. 
	 * 
	 * Mostly this involves showing or hiding fragments along with adding them to the systems
	 * BackStack so the back button works properly and user expectations are met.
	 * 
	 * @param item - The menu which was selected.
	 * @return True if the item was handled, else false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager fmManager = getSupportFragmentManager();
		Fragment searchFrag = fmManager.findFragmentById(R.id.search_fragment);
		ArticleListFragment listFrag = (ArticleListFragment) fmManager.findFragmentById(R.id.list_fragment);
		switch (item.getItemId()) {
			case R.id.menu_preferences:
				startActivity(new Intent (this, MainPreferences.class));
				break;
			case MENU_SAVED:
				// Hiding search inside a back stack entry lets Back bring it back.
				fmManager.beginTransaction().hide(searchFrag).addToBackStack(null).commit();
				listFrag.setMode(ArticleListFragment.MODE_LIBRARY);
				break;
			case MENU_HISTORY:
				fmManager.beginTransaction().hide(searchFrag).addToBackStack(null).commit();
				listFrag.setMode(ArticleListFragment.MODE_HISTORY);
				break;
			case android.R.id.home:
				// Undoes the latest back stack entry, normally a hidden search form.
				getSupportFragmentManager().popBackStack();
				break;

			default:
				return false;
		}
		
		return true;
	}

	/**
	 * This method is run when the activity is created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Theme must be selected before layout inflation
		setTheme(R.style.ThemeSelector);
		// requestFeature must come before setContentView, or Android throws.
		this.getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);			
		setContentView(R.layout.main_screen);
		// The spinner stays off until onRefresh turns it on.
		setProgressBarIndeterminateVisibility(false);
		ArticleListFragment f = (ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		// uninitialised list starts with recommendations
		if(f.inMode() == 0){
			f.setMode(ArticleListFragment.MODE_RECOMMENDS);
			onRefresh();
		}
		
		SearchFragment sf = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
		// Restores the hidden search form and the matching header state after recreation.
		if(savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_IDENTIFIER_SEARCH_HIDDEN) == true){
			getSupportFragmentManager().beginTransaction().hide(sf).commit();
			
			View v = findViewById(R.id.llRecommendationsHeader);
			if(v != null)
				v.setVisibility(View.GONE);
			v = findViewById(R.id.llHeaderLogo);
			if(v != null)
				v.setVisibility(View.GONE);
			v = findViewById(R.id.llHeaderText);
			if(v != null)
				v.setVisibility(View.VISIBLE);
		}
		
		getWindow().setFormat (PixelFormat.RGBA_8888);
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Tabs are used only from Honeycomb up, matching the menu fallback above.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){

			/**
			 * Handle to manage tabbed navigation events.
			 */
			TabListener tl = new TabListener(){

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {
					FragmentManager fmManager = getSupportFragmentManager();
					Fragment details = fmManager.findFragmentById(R.id.details_fragment);
					Fragment search = fmManager.findFragmentById(R.id.search_fragment);
					// Reselecting Search closes details and reloads recommendations. The other
					// tabs only close details.
					switch(tab.getPosition()){
						case TAB_SEARCH :
							if(details != null)
								getSupportFragmentManager().beginTransaction().hide(details).show(search).commit();
							onRefresh();
							break;
						case TAB_SAVED :
						case TAB_HISTORY:
						default :
							if(details != null)
								getSupportFragmentManager().beginTransaction().hide(details).commit();
							break;
					}
				}

				@Override
				public void onTabSelected(Tab tab,
						FragmentTransaction ft) {
					FragmentManager fmManager = getSupportFragmentManager();
					Fragment details = fmManager.findFragmentById(R.id.details_fragment);
					Fragment search = fmManager.findFragmentById(R.id.search_fragment);
					ArticleListFragment list = (ArticleListFragment) fmManager.findFragmentById(R.id.list_fragment);
					switch(tab.getPosition()){
						case TAB_SEARCH :
							// Every tab shows the list and closes details, and each case builds
							// and commits its own transaction.
							android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
							if(details != null)
								t.hide(details);
							t.show(search);
							t.show(list);
							t.commit();
							list.setMode(ArticleListFragment.MODE_RECOMMENDS);
							onRefresh();
							break;
						case TAB_SAVED :
							t = getSupportFragmentManager().beginTransaction();
							if(details != null)
								t.hide(details);
							t.hide(search);
							t.show(list);
							t.commit();
							list.setMode(ArticleListFragment.MODE_LIBRARY);
							break;
						case TAB_HISTORY:
							t = getSupportFragmentManager().beginTransaction();
							if(details != null)
								t.hide(details);
							t.hide(search);
							t.show(list);
							t.commit();
							list.setMode(ArticleListFragment.MODE_HISTORY);
							break;
					}
				}

				@Override
				public void onTabUnselected(Tab tab,
						FragmentTransaction ft) {
				}
				
			};
			
			ActionBar actionbar = getActionBar();
			if(actionbar != null){
				Drawable d = getResources().getDrawable(R.drawable.actionbar_back);
				actionbar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO);
				actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				actionbar.setDisplayShowHomeEnabled(true);
				actionbar.setBackgroundDrawable(d);
				// Tags mirror positions, but the listener reads getPosition(), so the add order is
				// what counts.
				Tab tab = actionbar.newTab().setText("Search");
				tab.setTabListener(tl);
				tab.setTag(TAB_SEARCH);
				actionbar.addTab(tab);
				actionbar.addTab(actionbar.newTab().setText("Library").setTabListener(tl).setTag(TAB_SAVED));
				actionbar.addTab(actionbar.newTab().setText("History").setTabListener(tl).setTag(TAB_HISTORY));
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state){
		super.onSaveInstanceState(state);
		Fragment sf = getSupportFragmentManager().findFragmentById(R.id.search_fragment);
		// Read back in onCreate through BUNDLE_IDENTIFIER_SEARCH_HIDDEN.
		state.putBoolean(BUNDLE_IDENTIFIER_SEARCH_HIDDEN, sf.isHidden());
	}

	/**
	 * This method handles updating the UI with new article recommendations.
	 */
	@Override
	public void onRefresh(){
		final ArticleListFragment f = (ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		
		View v = findViewById(R.id.llRecommendationsHeader);
		if(v != null)
			v.setVisibility(View.VISIBLE);
		v = findViewById(R.id.llHeaderLogo);
		if(v != null)
			v.setVisibility(View.VISIBLE);
		v = findViewById(R.id.llHeaderText);
		if(v != null)
			v.setVisibility(View.GONE);
		
		f.addLoader();
		f.setMode(ArticleListFragment.MODE_RECOMMENDS);
		this.setProgressBarIndeterminateVisibility(true);
		
		final Utils u = new Utils(this);
		u.getRecommendations(this, new Utils.SearchCallback(){

			@Override
			public void onSuccess(SearchResults results) {
				// Results are dropped unless the list is still showing recommendations.
				if(f != null && f.inMode() == ArticleListFragment.MODE_RECOMMENDS)
					f.fillArticleList(results.results);	
				setProgressBarIndeterminateVisibility(false);
			}

			@Override
			public void onNoConnection() {
				setProgressBarIndeterminateVisibility(false);
			}
			
		});
	}

	/**
	 * This method handles showing the DetailFragment when a search result is
	 * selected. If the DetailFragment is not available the
	 * details are shown in a new activity.
	 */
	@Override
	public void onSelectionChanged(SearchResult article) {
		DetailsFragment f = (DetailsFragment) getSupportFragmentManager().findFragmentById(R.id.details_fragment);
		SearchFragment sf = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
		
		if (f != null) {
			final android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// With a details pane, hiding search and showing details form one back stack entry. An
			// empty transaction is not committed, so no Back press is wasted.
			if(sf != null && sf.isVisible()) {
					transaction.hide(sf);
			}
			if (!f.isVisible()) {
				transaction.show(f);
			}
			if (!transaction.isEmpty()) {
				transaction.addToBackStack(null).commit();
			}
			f.setResult(article);
		} else {
			// Without a details pane, details open in DetailsActivity under the "recordDetails"
			// extra.
			Intent i = new Intent (this, DetailsActivity.class);
			i.putExtra("recordDetails", article);
			startActivity(i);
		}
	}

	/**
	 * This method is a handler for when the user presses search 
	 * in the SearchFragment, on successful searches the UI
	 * is updated with the results.
	 */
	@Override
	public void onSearch(ArrayList<String> params) {
		final ArticleListFragment f = (ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		if (f != null) {
			f.setMode(ArticleListFragment.MODE_RESULTS);
		}

		final ProgressDialog pd = new ProgressDialog (this, 0);

		pd.setTitle ("Search");
		pd.setMessage ("Searching for articles...");
		pd.show ();

		final MainActivity activity = this;
		Utils u = new Utils (this);
		u.searchArticles (params, new Utils.SearchCallback() {
			@Override
			public void onSuccess(SearchResults results) {
				// With zero results the search form stays visible and only a toast is shown.
				if (results.resultCount > 0) {
					ArticleListFragment f = (ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
					// Results are ignored if the list has left search mode. The form is still
					// hidden below.
					if (f != null && f.inMode() == ArticleListFragment.MODE_RESULTS) {
						f.fillArticleList(results.results);
						f.setParams(params, results.resultCount);
					}

					pd.cancel();
					// The search form is hidden in a back stack entry, so Back returns to it.
					getSupportFragmentManager().beginTransaction().hide(getSupportFragmentManager().findFragmentById(R.id.search_fragment)).addToBackStack(null).commit();
					
					View v = findViewById(R.id.llRecommendationsHeader);
					if(v != null)
						v.setVisibility(View.GONE);
					v = findViewById(R.id.llHeaderLogo);
					if(v != null)
						v.setVisibility(View.GONE);
					v = findViewById(R.id.llHeaderText);
					if(v != null)
						v.setVisibility(View.VISIBLE);
					
					f.updateHeader();
				} else {
					Toast.makeText (activity, "No results found.", Toast.LENGTH_LONG).show ();
					pd.cancel();
				}
			}

			@Override
			public void onNoConnection() {
				Toast.makeText (activity, "Unable to connect CORE Server.", Toast.LENGTH_LONG).show ();
				pd.cancel();
			}
		});
	}

	/**
	 * This method handles the UI when the user requests for an article to be
	 * deleted from the device.
	 */
	@Override
	public void onDelete(SearchResult article) {
		ArticleListFragment f = (ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		if (f != null) {
			f.removeResult(article);
		}
	}
	
	@Override
	public void onNoSelection(){
		// Pops the latest entry, then hides search again in a new entry so Back can still restore
		// it.
		getSupportFragmentManager().popBackStackImmediate();
		android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.hide(getSupportFragmentManager().findFragmentById(R.id.search_fragment)).addToBackStack(null);
		if (!t.isEmpty()) {
			t.commit();
		}
	}
}
