/*
 * Shows search or similar-article results in a list and opens DetailsActivity for a tapped row.
 * Rows come from the SearchResults in the intent, each flattened to title;author;date. When the
 * last row is drawn and paging is not finished, the adapter requests the next page with the stored
 * query pairs. Each reply is appended to both the adapter and results.results, keeping their
 * indexes aligned for the click handler. The last flag stops paging; it is set when an empty page
 * arrives or when the intent carries no query, as for similar articles.
 */
package uk.ac.obdarix.core.mobile.old;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.xmlrpc.android.XMLRPCClient;

import uk.ac.obdarix.core.mobile.DetailsActivity;
import uk.ac.obdarix.core.mobile.R;
import uk.ac.obdarix.core.mobile.XMLRPCMethod;
import uk.ac.obdarix.core.mobile.XMLRPCMethodCallback;
import uk.ac.obdarix.model.SearchResult;
import uk.ac.obdarix.model.SearchResults;

public class ResultList extends Activity {
	/**
	 * True once no more pages should be requested; read and set from RecAdapter.
	 */
	public boolean last;
	/**
	 * Every result shown, in row order, so a row position indexes straight into results.results.
	 */
	SearchResults results;
	Intent resultIntent;
	abstract class RecAdapter extends ArrayAdapter<String>
	{
		/**
		 * Next page to request; starts at 2 because the first page arrived with the intent.
		 */
		public int page = 2;
		private int layoutId;
		public ArrayList<String> params;
		private LayoutInflater layouter;

		public RecAdapter(Context context, int layoutId, int textViewId, ArrayList<String> params)
		{
			super(context, layoutId, textViewId);
			this.layoutId = layoutId;
			this.params = params;
			this.layouter = LayoutInflater.from(ResultList.this);
		}
	 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final View view = layouter.inflate(layoutId, null);
		 
			final TextView title = (TextView) view.findViewById(R.id.twRecommendTitle);		 
			final TextView author = (TextView) view.findViewById(R.id.twRecommendAuthor);
			final TextView date = (TextView) view.findViewById(R.id.twRecommendDate);
			// Row text is title;author;date, and missing trailing parts hide their views, so "T;A"
			// shows title and author only.
			String[] arr = getItem(position).split(";");
			title.setText(arr[0]);
			if(arr.length > 1)
				author.setText(arr[1]);
			else author.setVisibility(View.GONE);
			if(arr.length > 2)
				date.setText(arr[2]);
			else date.setVisibility(View.GONE);
			// True only for the last row: with 20 rows, position 19 is greater than 18. updateList
			// returns false, so only the callback or onCreate ends paging.
			if (position > getCount() - 2 && !last)
				last = updateList();
			return view;
		}
		
		/**
		 * Starts fetching the next page and returns the new value for last.
		 */
		public abstract boolean updateList();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
        setContentView(R.layout.main);
        
        last = false;
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Null when the screen shows similar articles rather than a query; the title and paging
        // depend on it.
        final ArrayList<String> params = extras.getStringArrayList("searchParams");
        
        results = (SearchResults) extras.getSerializable("resultList");
        
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    String serverAddr = prefs.getString("serverAddr",getString(R.string.serverAddr));
	    String serverPort = prefs.getString("serverPort",getString(R.string.serverPort));
	    String serverPath = prefs.getString("serverPath",getString(R.string.serverPath));
	    
	    // client stays null if a setting is missing, and updateList then sends nothing.
	    if(serverAddr != null && serverPort != null && serverPath != null)
	    {
	    	String servletUrl = serverAddr + ":" + serverPort + "/" + serverPath + "/XmlRpcServlet";
	    	URI uri = URI.create(servletUrl);
	    	client = new XMLRPCClient(uri);
	    }
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	    {
	    	ActionBar bar = getActionBar();
	    	if(bar != null)
	    	{
	    		bar.setDisplayHomeAsUpEnabled(true);
	    		// The title shows either the similar article's id or the first query value at
	    		// index 1, such as x for default, x, date, 2001, with the total count.
	    		if(params == null)
	    			bar.setTitle("Similar articles for \"" + extras.getString("similarID") + "\"");
	    		else bar.setTitle("Search results for \"" + params.get(1) + "\" (" + results.resultCount + " articles found)");
	    	}
	    }
        // Paging copies params, so it must stay off when there is no query.
        if(params == null) last = true;
        
        final ListView listView = (ListView)findViewById(R.id.lwRecords);
			ArrayAdapter<String> adapter = new RecAdapter(this, R.layout.recommend_row, R.id.twRecommendTitle, params)
			{
				@Override
				public boolean updateList() 
				{
					XMLRPCMethod method = new XMLRPCMethod("MobileSearch.searchArray", new XMLRPCMethodCallback() 
				    {
				      @SuppressWarnings("unchecked")
						public void callFinished(Object result) 
				      {
				    	  ArrayList<String> list = (ArrayList<String>)result;
				    	  SearchResults searchResults = new SearchResults(list);
					      for(int i = 0; i < searchResults.results.size(); i++)
							{
							   String s = searchResults.results.get(i).title + ";" 
				        	   + searchResults.results.get(i).author + ";"
				        	   + searchResults.results.get(i).date;
							   add(s);
							   results.results.add(searchResults.results.get(i));
							}
					      // An empty page marks the end.
					      if(searchResults.results.size() == 0)
					    	  last = true;
				      }
			
				      public void noConnection() 
					  {
					      Toast.makeText(ResultList.this, "Unable to connect to CORE Server", Toast.LENGTH_SHORT).show();
				      }
				    }, client, true);
					
		        	// Works on a copy so the stored pairs stay unchanged. The server gets the
		        	// pairs followed by the page, e.g. title, y, 2. page advances with every request,
		        	// so drawing the last row again before the reply asks for the next page.
		        	List<Object> list = new ArrayList<Object>(this.params);
		        	list.add(page++);
		        	//start the search
		        	if(client != null)
		        		method.call(list.toArray());
		        	return false;
				}
			};
			// Fills the first page in the same order as results.results.
			for(int i = 0; i < results.results.size(); i++)
			{
			   String s = results.results.get(i).title + ";" 
        	   + results.results.get(i).author + ";"
        	   + results.results.get(i).date;
			   adapter.add(s);
			}
			
			listView.setAdapter(adapter);
			// One intent serves every click; each click overwrites its recordDetails extra.
			resultIntent = new Intent(this, DetailsActivity.class);
	        listView.setOnItemClickListener(clickListener);
    }
	
	XMLRPCClient client;
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() 
	{
	  public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	  {
		  // The position maps directly into results.results because rows and results are appended
		  // together.
		  SearchResult result = results.results.get(position);
		  resultIntent.putExtra("recordDetails", result);
		  startActivity(resultIntent);
	  }
	};
	
}
