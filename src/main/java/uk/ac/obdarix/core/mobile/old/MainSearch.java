/*
 * Builds a search form of field filters, sends it to an XML-RPC server and opens ResultList with
 * the answer. The filter list starts with a fixed Keyword row. A spinner holds the fields not yet
 * added, and the plus and minus buttons move a field between the two adapters, so a field sits in
 * one of them at a time. On search, each filter row's label and typed text become a flat list of
 * server field name and value pairs. That list is kept in params so the reply callback can pass
 * both the results and the query to the next screen.
 */
package uk.ac.obdarix.core.mobile.old;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlrpc.android.XMLRPCClient;

import uk.ac.obdarix.core.mobile.R;
import uk.ac.obdarix.core.mobile.XMLRPCMethod;
import uk.ac.obdarix.core.mobile.XMLRPCMethodCallback;
import uk.ac.obdarix.model.SearchResults;

public class MainSearch extends Activity 
{
	/**
	 * Labels the spinner offers at start; Keyword is not among them because it is always the first
	 * filter row.
	 */
	ArrayList<String> items;
	/**
	 * Filter rows shown in filterList; position 0 is Keyword and has no remove button.
	 */
	ArrayAdapter<String> adapter;
	ArrayAdapter<String> spinnerAdapter;
	ListView filterList;
	String resultString;
	String filterString;
	private XMLRPCClient client;
	/**
	 * Flat name and value pairs of the last search, such as default, x, date, 2001; rebuilt on
	 * each click and read later by the reply callback.
	 */
	ArrayList<String> params;
	/**
	 * Maps the labels shown in rows and spinner to the field names the server expects; a label
	 * missing here would be sent as null.
	 */
	static final HashMap<String, String> FIELDS_MAP = createMap();

	private static HashMap<String,String> createMap() 
	{
		HashMap<String,String> result = new HashMap<String,String>();
		result.put("Keyword","default");
		result.put("Title","title");
		result.put("Year","date");
		result.put("Author","author");
		return result;
	}
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
        
        //create adapters for fields
        items=new ArrayList<String>();
        items.add("Title");
        items.add("Year");
        items.add("Author");

        setContentView(R.layout.search_layout);
        // Rows use filter_row, and FilterAdapter fills twFilter with the label and wires the minus
        // button.
        adapter = new FilterAdapter(this, R.layout.filter_row, R.id.twFilter);
        adapter.add("Keyword");
        
        filterList = (ListView)findViewById(R.id.lwFilters);
        
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Each part comes from preferences, with string resources as defaults, and they join as
	    // addr:port/path/XmlRpcServlet.
	    String serverAddr = prefs.getString("serverAddr",getString(R.string.serverAddr));
	    String serverPort = prefs.getString("serverPort",getString(R.string.serverPort));
	    String serverPath = prefs.getString("serverPath",getString(R.string.serverPath));
    	// Without all three parts the method returns before the list adapter, spinner and button
    	// listeners below are attached.
    	if(serverAddr == null || serverPort == null || serverPath == null) return;
	    String servletUrl = serverAddr + ":" + serverPort + "/" + serverPath + "/XmlRpcServlet";
	    URI uri = URI.create(servletUrl);
	    client = new XMLRPCClient(uri);
	    
	    filterList.setAdapter(adapter);
	    
	    Spinner spinner = (Spinner) findViewById(R.id.spinnerFilter);
	    spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
	    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(spinnerAdapter);
	    
		Button btn = (Button)findViewById(R.id.btnSearch);
		btn.setOnClickListener(searchListener);
		
		ImageView btnAddFilter = (ImageView)findViewById(R.id.ibtnPlus);
		btnAddFilter.setOnClickListener(addFilterListener);
    }

    /**
     * Moves the selected spinner label into the filter list: choosing Year turns rows Keyword into
     * Keyword, Year and leaves Title, Author in the spinner.
     */
    View.OnClickListener addFilterListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) {
            Spinner spinner = (Spinner) findViewById(R.id.spinnerFilter);
			adapter.add(spinner.getSelectedItem().toString());
			spinnerAdapter.remove(spinnerAdapter.getItem(spinner.getSelectedItemPosition()));
			
			// Reassigned after the removal so the spinner redraws from the changed adapter.
			spinner.setAdapter(spinnerAdapter);
			// Hides the add controls once every field is in use.
			resetVisibility();
		}
	};
	
    /**
     * Puts a filter row's label back in the spinner, taking the row's position from the tag set by
     * FilterAdapter. Removing Year at position 2 from Keyword, Title, Year leaves Keyword, Title,
     * and Year is appended after any labels still in the spinner.
     */
    View.OnClickListener removeFilterListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v)
		{
			int position = Integer.parseInt(v.getTag().toString());
			String item = adapter.getItem(position);
			adapter.remove(item);
			ListView listView = (ListView)findViewById(R.id.lwFilters);
			// Setting the adapter again rebuilds every row, so each minus button's tag matches its
			// new position.
			listView.setAdapter(adapter);
			spinnerAdapter.add(item);
			
			Spinner spinner = (Spinner) findViewById(R.id.spinnerFilter);
			spinner.setAdapter(spinnerAdapter);
			resetVisibility();
		}
	};
	
	/**
	 * Shows the add icon, spinner and their label only while spinnerAdapter still has a field to
	 * offer.
	 */
	private void resetVisibility()
	{
    	ImageView img = (ImageView) findViewById(R.id.ibtnPlus);
        Spinner spinner = (Spinner) findViewById(R.id.spinnerFilter);
        TextView text = (TextView) findViewById(R.id.twAddFilter);
        if(spinnerAdapter.isEmpty())
        {
        	img.setVisibility(View.GONE);
        	spinner.setVisibility(View.GONE);
        	text.setVisibility(View.GONE);
        }
        else
        {
        	img.setVisibility(View.VISIBLE);
        	spinner.setVisibility(View.VISIBLE);
        	text.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Sends the filters as one XML-RPC call; the intent and dialog are fields of the listener so
	 * the asynchronous callback can reach them.
	 */
	View.OnClickListener searchListener = new View.OnClickListener() 
    {
		Intent resultIntent;
		ProgressDialog pd;

        @Override
        public void onClick(View v) 
        {
        	resultIntent = new Intent(MainSearch.this, ResultList.class);
        	pd = new ProgressDialog(MainSearch.this, 0);
        	pd.setTitle("Search");
        	pd.setMessage("Searching for articles...");
        	// The dialog stays up until the callback cancels it, either on a reply or on a failed
        	// connection.
        	pd.show();
        	
        	XMLRPCMethod method = new XMLRPCMethod("MobileSearch.searchArray", new XMLRPCMethodCallback() 
		    {
		      @SuppressWarnings("unchecked")
			  public void callFinished(Object result) 
		      {
		    	  // The reply is cast to a list of strings and parsed by SearchResults before
		    	  // being handed on together with the query pairs.
		    	  ArrayList<String> list = (ArrayList<String>)result;
			      pd.cancel();
		    	  SearchResults searchResults = new SearchResults(list);
		    	  resultIntent.putExtra("resultList", searchResults);
		    	  resultIntent.putExtra("searchParams", params);
		    	  startActivity(resultIntent);
		      }
	
		      public void noConnection() 
			  {
				  pd.cancel();
			      Toast.makeText(MainSearch.this, "Unable to connect to CORE Server", Toast.LENGTH_SHORT).show();
		      }
		    }, client, true);
        	
        	 // Reads the row views currently attached to filterList, each adding its server field
        	 // name and its text, so Keyword x and Year 2001 give default, x, date, 2001.
        	 params = new ArrayList<String>();
        	for (int i = 0; i < filterList.getChildCount(); i++)
        	{
        		 String key = ((TextView)filterList.getChildAt(i).findViewById(R.id.twFilter)).getText().toString();
        		 String value = ((EditText)filterList.getChildAt(i).findViewById(R.id.editSearch)).getText().toString();
	    		 params.add(FIELDS_MAP.get(key));
	    		 params.add(value);
        	}	
        	// With more than one filter, an empty Keyword pair at indexes 0 and 1 is dropped. Index 1
        	// goes first so index 0 still holds the field name. Keyword "" plus Title "y" builds
        	// default, "", title, y and sends title, y; a filled Keyword is sent with the filters.
        	if(params.size() > 2 && params.get(1).length() == 0)
        	{
    		 params.remove(1);
    		 params.remove(0);
        	}
        	//start the search
        	if(params.size() > 0)
        		method.call(params.toArray());
        }
    };
    

    
    /**
     * Shows items of the form title;params and hides the second line unless the split gives
     * exactly two parts: "A;B" shows both, while "A" or "A;B;C" shows only A.
     */
    class TestAdapter extends ArrayAdapter<String>
    {
    	private int layoutId;
    	private LayoutInflater layouter;

    	public TestAdapter(Context context, int layoutId, int textViewId)
    	{
    		super(context, layoutId, textViewId);
    		this.layoutId = layoutId;
    		this.layouter = LayoutInflater.from(MainSearch.this);
    	}
    	 
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		final View view = layouter.inflate(layoutId, null);

    		final TextView title = (TextView)view.findViewById(R.id.title);
    		final TextView params = (TextView)view.findViewById(R.id.params);
    		String[] arr = getItem(position).split(";");
    		title.setText(arr[0]);
    		if(arr.length == 2)
    			params.setText(arr[1]);
    		else params.setVisibility(View.GONE);

    		return view;
    	}

    }
    
    /**
     * Renders each filter label with a remove button bound to removeFilterListener.
     */
    class FilterAdapter extends ArrayAdapter<String>
    {
    	private int layoutId;
    	private LayoutInflater layouter;

    	public FilterAdapter(Context context, int layoutId, int textViewId)
    	{
    		super(context, layoutId, textViewId);
    		this.layoutId = layoutId;
    		this.layouter = LayoutInflater.from(MainSearch.this);
    	}
    	 
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		final View view = layouter.inflate(layoutId, null);

    		final TextView title = (TextView) view.findViewById(R.id.twFilter);
    		title.setText(getItem(position));
    		
    		ImageView btn = (ImageView)view.findViewById(R.id.ibtnMinus);
    		// Keyword at position 0 cannot be removed, so its button is hidden.
    		if(position < 1)
    			btn.setVisibility(View.GONE);
    		
    		// The position travels as the tag, and removeFilterListener reads it back with
    		// toString and parseInt.
    		btn.setTag(position);
    		btn.setOnClickListener(removeFilterListener);

    		return view;
    	}

    }
}
