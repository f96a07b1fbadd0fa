package uk.ac.obdarix.core.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;

import uk.ac.obdarix.model.SearchResult;
import uk.ac.obdarix.model.SearchResults;

/**
 * The main list fragment for displaying article list.
 * 
 */
public class ArticleListFragment extends Fragment {

	public static String TAG = ArticleListFragment.class.getName();
	
	public static final int MODE_HISTORY = 1;
	public static final int MODE_RECOMMENDS = 2;
	public static final int MODE_LIBRARY = 3;
	public static final int MODE_RESULTS = 4;
	public static final int MODE_SIMILAR_ARTICLES = 5;
	
	public static final int MENU_DELETE = 2;
	
	public static final String BUNDLE_IDENTIFIER_SIMILAR_ARTICLE = "similar_article",
			BUNDLE_IDENTIFIER_PARAMS = "params",
			BUNDLE_IDENTIFIER_LAST = "last",
			BUNDLE_IDENTIFIER_PAGE = "page",
			BUNDLE_IDENTIFIER_MODE = "mode",
			BUNDLE_IDENTIFIER_RESULTS = "results",
			BUNDLE_IDENTIFIER_RESULT_COUNT = "result_count",
			BUNDLE_IDENTIFIER_TABLE = "table";
	
	DrawableManager drawableManager;
	
	SearchResult similarArticle;
	private ArrayList<String> params;

	Intent resultIntent;
	ArrayList<SearchResult> mResults;
	URI servletUri;

	RecmAdapter mAdapter;
	ListView listView;
	
	SelectionListener mActivityListener;
	
	/**
	 * Listener for listview item click events
	 * Updates UI or start detail activity depending the 
	 * existence of selection listener.
	 */
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
        	// The click position indexes mResults directly, so the adapter and mResults are filled
        	// and trimmed together in the same order.
        	SearchResult choice = mResults.get(position);
        	// An attached SelectionListener receives the choice. Without one, the details open in
        	// a separate DetailsActivity.
        	if (mActivityListener != null) {
        		mActivityListener.onSelectionChanged(choice);
        	}
        	else { // Start detail activity
        		Intent intent = new Intent(getActivity(), DetailsActivity.class);
        		intent.putExtra("recordDetails", choice);
        		startActivity(intent);
        	}
        }

    };
    
    protected static final int CLICKMENU_DELETE = 2;
    protected static final int CLICKMENU_FINDSIMILAR = 3;
    protected static final int CLICKMENU_CANCEL = 4;
    protected static final int CLICKMENU_SAVE = 5;
    protected static final int CLICKMENU_OPEN = 6;
    protected static final int CLICKMENU_SELECT = 7;
    
	@Deprecated
    private void startSelection(){
    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    	listView.startActionMode(new ModeCallback(){
		    @Override
		    public void onDestroyActionMode(ActionMode mode) {
		    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		    	for(int i = 0; i < listView.getChildCount(); ++i)
		            listView.setItemChecked(i, false);
		    	listView.setOnItemClickListener(clickListener);
		         super.onDestroyActionMode(mode);
		    }
    	});
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {	            
	            listView.setItemChecked(position, true);
	        }
        });
    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }
    
    /**
     * Adds menu options
     * 
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    	inflater.inflate(R.menu.menu_list, menu);
    	
    	// Check if "Delete all" button allowed for current mode
    	if(mMode == MODE_RECOMMENDS || mMode == MODE_RESULTS || mMode == MODE_SIMILAR_ARTICLES || mMode == 0){
    		menu.removeItem(R.id.menu_delete_all);
    	}
    }    

    /**
     * (non-Javadoc)
     * @see android.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean ret = true;
    	
    	switch(item.getItemId()){
	    	case R.id.menu_delete_all:
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Are you sure you want to delete all records?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
						// The table is null in every mode except history and library, so nothing
						// is deleted from storage in the other modes.
						if(table != null){
							DataHelper dh = new DataHelper(getActivity());
		            		dh.deleteAll(table);
		            		dh.finalize();
		            		mAdapter.clear();
						}
					}
					}
				).setNegativeButton("No", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
	    		break;
	    	default:
	    		ret = super.onOptionsItemSelected(item);
	    		break;
    	}
    	return ret;
    }

    /**
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main, container, false);
    }

    /**
     * Sets the selection mode for list items. Mode can be <code>CHOICE_MODE_SINGLE</code>,
     * <code>CHOICE_MODE_MULTIPLE</code> or <code>CHOICE_MODE_NONE</code> (zero)
     * 
     * @param mode the selection mode
     */
    public void setChoiceMode(int mode){
    	listView.setChoiceMode(mode);
    }
    
    /**
     * Fetch drawable manager and check for saved instances.
     * 
     * @param savedInstanceState the current bundle
     * 
     * @see DrawableManager
     * 
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);

    	// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
    	// fragment.
    	setHasOptionsMenu(true);
    	
    	// Get a instance of drawable manager
    	drawableManager = new DrawableManager(getActivity());

        // Check for updated preferences
        updateUri();
        
        // Create an ArrayList adapter 
        mAdapter = new RecmAdapter(getActivity(), R.layout.recommend_row, R.id.twRecommendTitle);
        
        // Create an intent that will be used calling an DetailsActivity
        resultIntent = new Intent(getActivity(), DetailsActivity.class);
        
        // This restores what onSaveInstanceState wrote. Bundle.getInt returns 0 for a missing key,
        // so mMode falls back to 0 (no mode).
        if(savedInstanceState != null){
        	// Returning from instantiated activity
        	Serializable results = savedInstanceState.getSerializable(BUNDLE_IDENTIFIER_RESULTS);
        	if(results != null){
        		mResults = (ArrayList<SearchResult>)results;
        	}
        	mMode = savedInstanceState.getInt(BUNDLE_IDENTIFIER_MODE);
        	table = savedInstanceState.getString(BUNDLE_IDENTIFIER_TABLE);
        	params = (ArrayList<String>)savedInstanceState.getSerializable(BUNDLE_IDENTIFIER_PARAMS);
        	resultCount = savedInstanceState.getInt(BUNDLE_IDENTIFIER_RESULT_COUNT);
        	last = savedInstanceState.getBoolean(BUNDLE_IDENTIFIER_LAST);
        	page = savedInstanceState.getInt(BUNDLE_IDENTIFIER_PAGE);
        	similarArticle = (SearchResult)savedInstanceState.getSerializable(BUNDLE_IDENTIFIER_SIMILAR_ARTICLE);
        }
    }

    /**
     * (non-Javadoc)
     * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedState){
    	super.onSaveInstanceState(savedState);

    	// The keys must match those read back in onCreate. Every value is a primitive or
    	// Serializable so it fits in the Bundle.
    	savedState.putSerializable(BUNDLE_IDENTIFIER_RESULTS, mResults);
    	savedState.putInt(BUNDLE_IDENTIFIER_MODE, mMode);
    	savedState.putString(BUNDLE_IDENTIFIER_TABLE, table);
    	savedState.putInt(BUNDLE_IDENTIFIER_RESULT_COUNT, resultCount);
    	savedState.putSerializable(BUNDLE_IDENTIFIER_PARAMS, params);
    	savedState.putBoolean(BUNDLE_IDENTIFIER_LAST, last);
    	savedState.putInt(BUNDLE_IDENTIFIER_PAGE, page);
    	savedState.putSerializable(BUNDLE_IDENTIFIER_SIMILAR_ARTICLE, similarArticle);
    }
    
    
    /**
     * Startup the activity and initialize list adapter.
     * 
     * (non-Javadoc)
     * @see android.app.Fragment#onStart()
     */
    @Override
    public void onStart(){
    	super.onStart();
    	// The list view lives in the activity's layout. If lwRecords is absent, no adapter or
    	// listeners are attached.
    	listView = (ListView)getActivity().findViewById(R.id.lwRecords);
    	if(listView != null){
	        listView.setAdapter(mAdapter);
	        // Modal multi-selection exists only from Honeycomb (API 11). Older devices get only
	        // the single-click listener.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
	        	listView.setMultiChoiceModeListener(new ModeCallback());
	        }
        	listView.setOnItemClickListener(clickListener);
    	}

    	// Clearing first keeps the adapter from holding the items twice when onStart runs again,
    	// for example after restoring from saved state.
    	if(mResults != null){
    		mAdapter.clear();
			for(SearchResult result : mResults){
				mAdapter.add(result);
			}
		}
    	
    	updateHeader();
    }
    
    /**
     * mMode 0 means no mode is chosen. page is the next page number that updateList requests, and
     * last set to true stops further paging.
     */
    private int mMode = 0;
	private int page = 1;
	private boolean last = false;
	private int resultCount = 0;
	private String table;

	String imageBaseUrl;
    /**
     * Registers the activity as selection listener if it implements SelectionListener
     * 
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        try {
        	// If the cast fails, the listener is left null, which makes item clicks start
        	// DetailsActivity instead.
        	mActivityListener = (SelectionListener) activity;
        } catch (ClassCastException e) {
          Log.e("ArticleListActivity - onAttach()", activity.toString()
              + " must implement SelectionListener");
          mActivityListener = null;
        }
      }
    
    /**
     * Update the CORE Server URI from preferences
     */
    private void updateUri(){
        // Check for updated preferences
        String serverAddress, serverPort, serverPath;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		serverAddress = settings.getString("serverAddr", getString(R.string.serverAddr));
		serverPort = settings.getString("serverPort", getString(R.string.serverPort));
		serverPath = settings.getString("serverPath", getString(R.string.serverPath));
		
        if(serverAddress != null && serverPort != null && serverPath != null){
        	// For example, address A, port P and path S give "A:P/S/XmlRpcServlet", and preview
        	// images are read under "A:P/S/image".
        	String uri = serverAddress+":"+serverPort+"/"+serverPath+"/XmlRpcServlet";
			imageBaseUrl = serverAddress+":"+serverPort+"/"+serverPath+"/image";
        	try{
        		// URI.create throws IllegalArgumentException on a malformed string. servletUri
        		// then keeps its earlier value, which is null on the first call.
        		servletUri = URI.create(uri);
        	}catch(Exception e){
        		Toast.makeText(getActivity(), "Problem with parsing the server address", Toast.LENGTH_SHORT).show();
        	}
        }   	
    }
    
    /**
     * Update the content list. Download more data from CORE server.
     */
    public void updateList(){
		// Paging happens only in results mode with saved search parameters. The other modes
		// receive all their data at once.
		if(mMode == MODE_RESULTS && params != null){
			startProgress();
			
			// Create new Utils
			Utils u = new Utils(getActivity());
			Utils.SearchCallback callback = new Utils.SearchCallback(){

				/**
				 * Process the succesfully downloaded records. Updates UI.
				 * 
				 */
				@Override
				public void onSuccess(SearchResults results){
					// A page without records marks the end. Setting last stops getView from
					// asking for more pages.
					if(results.results.size() > 0){
						// Items are appended to both the adapter and mResults so click and
						// selection positions keep matching.
						for(int i=0; i<results.results.size(); i++){
							mAdapter.add(results.results.get(i));
						}
						for(int i=0; i<results.results.size(); i++){
							mResults.add(results.results.get(i));
						}
					}else{
						last = true;
					}
					stopProgress();
				}

				/**
				 * Do nothing, but show a toast with info message about connection problems.
				 */
				@Override
				public void onNoConnection(){
					stopProgress();
					Toast.makeText(getActivity(), "Unable to connect CORE Server.", Toast.LENGTH_LONG).show();
				}
				
			};
			
			// Search articles
			u.searchArticles(page++, params, callback);
		}
	}

    /**
     * Resources for using multiple selection mode (introduced in Honeycomb)
     * 
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {

    	/**
    	 * Creates the contextual action bar
    	 * 
    	 * @see android.widget.AbsListView.MultiChoiceModeListener#onCreateActionMode(android.view.ActionMode, android.view.Menu)
    	 */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	getActivity().getMenuInflater().inflate(R.menu.menu_details, menu);

        	// The mode decides which bulk actions the contextual bar offers.
        	switch(mMode){
	        	case MODE_HISTORY:
	        		// History mode shows "remove" instead of "delete" and doesn't share PDFs
	        		menu.findItem(R.id.menu_delete).setTitle(R.string.menu_remove);
	        		menu.removeItem(R.id.menu_share_pdf);
	        		break;
	        	case MODE_LIBRARY:
	        		// Library mode doesn't allow saving 
	        		menu.removeItem(R.id.menu_save);
	        		break;
	        	case MODE_SIMILAR_ARTICLES:
	        	case MODE_RECOMMENDS:
	        	case MODE_RESULTS:
	        		// Recommends, results and similar articles doesn't allow deleting
	        		menu.removeItem(R.id.menu_share_pdf);
	        		menu.removeItem(R.id.menu_delete);
	        		break;
	        	default:
	        		menu.removeItem(R.id.menu_share_pdf);
	        		menu.removeItem(R.id.menu_delete);
	        }

        	// Find-similar and view are always removed from the multi-selection bar.
        	menu.removeItem(R.id.menu_find_similar);
        	menu.removeItem(R.id.menu_view);
        	mode.setTitle("Select Articles");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        /**
         * Process the multiselected document entries according to the
         * menu option selected from the contextual action bar
         * 
         * @see android.widget.AbsListView.MultiChoiceModeListener#onActionItemClicked(android.view.ActionMode, android.view.MenuItem)
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	// The keys are list positions, which index mResults because the adapter and mResults
        	// share the same order.
        	SparseBooleanArray checked = listView.getCheckedItemPositions();
        	ArrayList<SearchResult> selectedResults = new ArrayList<SearchResult>();
        	// Keys are list positions, values tell whether the position is checked
        	for(int i = 0; i < checked.size(); ++i)
		        if(checked.valueAt(i))
		        	selectedResults.add(mResults.get(checked.keyAt(i)));
        	
            switch (item.getItemId()) {
                case R.id.menu_save:
                	switch(mMode){
	                	case MODE_LIBRARY: {
	                		DataHelper dh = new DataHelper(getActivity());
	                		for(SearchResult result : selectedResults){
		                		dh.deleteRecord(table, result);	        					
	                		}
	                		dh.finalize();                			
	                		break;
	                	}default: {
	                		for(SearchResult result : selectedResults){
	    						// One DownloadService start is made per selected result, and each
	    						// intent carries a single result under "SearchResult".
	    						Intent intent = new Intent(getActivity(), DownloadService.class);
	    						intent.putExtra(DownloadService.INTENT_EXTRA_RESULT, result);
	    						getActivity().startService(intent);	        					
	                		}
	                		break;
	                	}
                	}
                	mode.finish();
                    break;
                case R.id.menu_share_pdf:
                	Utils u = new Utils(getActivity());
            		u.sharePdf(Utils.SHARE_MODE_PDF,  selectedResults);
                	mode.finish();
            		break;
            	case R.id.menu_share_link_article:
                	u = new Utils(getActivity());
            		u.sharePdf(Utils.SHARE_MODE_ARTICLE_LINK,  selectedResults);
                	mode.finish();
            		break;            		
            	case R.id.menu_share_link_pdf:
                	u = new Utils(getActivity());
            		u.sharePdf(Utils.SHARE_MODE_PDF_LINK,  selectedResults);
                	mode.finish();
            		break;
                case R.id.menu_delete:
            		DataHelper dh = new DataHelper(getActivity());
            		// Rows are removed from storage first. removeResult then drops each one from
            		// both the adapter and mResults so they stay aligned.
            		dh.deleteRecords(table, selectedResults);
            		dh.finalize();
            		
            		for(SearchResult result : selectedResults){
            			removeResult(result);
            		}
    				mode.finish();
            		break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
           
        }

        /**
         * Listener for item check change events. Counts the selected items 
         * for modemenu title
         * 
         * @see android.widget.AbsListView.MultiChoiceModeListener#onItemCheckedStateChanged(android.view.ActionMode, int, long, boolean)
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
        	// This counts every checked row, not only the row whose state just changed.
        	final int checkedCount = listView.getCheckedItemCount();
            switch (checkedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle("One article selected");
                    break;
                default:
                    mode.setSubtitle("" + checkedCount + " articles selected");
                    break;
            }
            
        }
    }
    
	/**
	 * Changes the fragment mode.
	 * 
	 * @param mode the new mode
	 */
	public void setMode(int mode){

		// The mode is stored before anything else so that fillWithTable and updateHeader see the
		// new value.
		mMode = mode;
		switch(mode){
			case MODE_HISTORY:
				table = DataHelper.TABLE_BROWSED;
				break;
			case MODE_LIBRARY:
				table = DataHelper.TABLE_DOWNLOADED;
				break;
			case MODE_RECOMMENDS:
				table = null;
				break;
			case MODE_RESULTS:
				table = null;
				break;
			case MODE_SIMILAR_ARTICLES:
				table = null;
			default:
				break;
		}
		// Only table-backed modes fill the list here. In results and similar-articles modes the
		// caller fills the list.
		if(table != null){
			fillWithTable(table);
		}
		updateHeader();
	}
	
	/**
	 * Show indeterminate progressbar. Enables as widget in the UI and as icon in the 
	 * action bar.
	 */
	public void startProgress(){
		showProgress(View.VISIBLE);
		getActivity().setProgressBarIndeterminateVisibility(true);
	}
	
	/**
	 * Hide indeterminate progressbar. Enables as widget in the UI and as icon in the 
	 * action bar.
	 */
	public void stopProgress(){
		showProgress(View.GONE);
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	public void showProgress(int showType) {
		// The progress bar lives in the activity's layout; if it is missing, the call is ignored.
		ProgressBar pb = (ProgressBar) getActivity().findViewById(R.id.pbResults);
		if(pb != null){
			pb.setVisibility(showType);
		}
	}
	
	/**
	 * Changes the content of the list fragment.
	 * 
	 * @param results the list of search results
	 */
	public void fillArticleList(ArrayList<SearchResult> results) {
		
		// Initialize data
    	last = false;
		// The list now holds page 1, so the next updateList requests page 2.
		page = 2;

		// mResults becomes the caller's own list, so removals and appended pages also change that
		// list. results must not be null.
		mResults = results;
		
		// Updates the content of the list view
		mAdapter.clear();
		for(SearchResult result : results){
			mAdapter.add(result);
		}
	}
	
	/**
	 * Returns the current mode
	 * @return Int 
	 */
	public int inMode(){
		return mMode;
	}
	
	/**
	 * Fills the fragment with all records from given table
	 * 
	 * @param table the table
	 */
	public void fillWithTable(String table){
		
		DataHelper dh = new DataHelper(getActivity());
		// mResults is replaced by every row of the given table. This uses the parameter, not the
		// table field.
		mResults = dh.selectAll(table);
		dh.finalize();
		
		mAdapter.clear();
		for(SearchResult result : mResults){
			mAdapter.add(result);
		}
	}

    /**
     * Clears the content of the list.
     */
	public void addLoader(){
		mAdapter.clear();
	}
	
	/**
	 * Saves the search parameters and result count to recommends fragment
	 * 
	 * @param params the parameters ArrayList
	 * @param resultCount the result count
	 */
	public void setParams(ArrayList<String> params, int resultCount){
		this.params = params;
		this.resultCount = resultCount;
	}
	
	/**
	 * Returns the saved search parameters.
	 * 
	 * @return the search parameters
	 */
	public ArrayList<String> getParams(){
		// This returns the stored list itself, so changes made by the caller affect the fragment.
		return(params);
	}

	/**
	 * Adapter for results
	 * 
	 */
    class RecmAdapter extends ArrayAdapter<SearchResult> {
    	
    	private LayoutInflater layouter;
    	private int layoutId;
    	
		public RecmAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
			layoutId = resource;
			layouter = LayoutInflater.from(context);
		}
		
		/** 
		 * Creates view containing document metadata. The data (images) are 
		 * downloaded on thread.
		 * 
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	 // A new row is inflated on every call and convertView is ignored, so nothing carries
	    	 // over from a recycled row.
	    	 View view = layouter.inflate(layoutId, null);
	    	 TextView title = (TextView)view.findViewById(R.id.twRecommendTitle);
	    	 TextView author = (TextView)view.findViewById(R.id.twRecommendAuthor);
	    	 TextView date = (TextView)view.findViewById(R.id.twRecommendDate);
	    	 TextView publisher = (TextView)view.findViewById(R.id.twRecommendPublisher);
	    	 ImageView preview = (ImageView)view.findViewById(R.id.ivPreviewImage);
	    	 
	    	 SearchResult result = getItem(position);
	    	 if(preview != null){
		    	 // For example, identifier X gives imageBaseUrl + "/X/small".
		    	 drawableManager.fetchDrawableOnThread(imageBaseUrl+"/"+result.identifier+"/"+"small", preview);
		    	 preview.setBackgroundResource(R.drawable.shadow);
	    	 }
	    	 if(publisher != null){
	    		 publisher.setText(result.publisher);
	    	 }
	    	 
	    	 // Title, author and date views must exist in the row layout. The publisher and
	    	 // preview views are optional.
	    	 title.setText(result.title);
	    	 author.setText(result.author);
	    	 date.setText(result.date);
	    	 
	    	 // position > getCount()-2 is true only for the last row. With 10 items, drawing
	    	 // position 9 requests the next page unless last is set.
	    	 if(position > getCount()-2 && !last){
	    		 updateList();
	    	 }
	    	 
	    	 return view;
	    }
    }
    
    /** 
     * Removes SearchResult from the displayed list and current data set
     * 
     * @param result Search result to remove from view
     * 
     */
    public void removeResult(SearchResult result){
    	// Both removals find the item with SearchResult.equals, so an equal but distinct object is
    	// removed as well.
    	mAdapter.remove(result);
    	mResults.remove(result);
    }
    
    /**
     * Shows similar articles 
     *  
     * @param results the similar articles to show
     * @param s the article the similar articles were found for
     * 
     */
    public void fillSimilarArticles(ArrayList<SearchResult> results, SearchResult s){
    	// This clears any shown selection before the list content is replaced.
    	if (mActivityListener != null) {
    		mActivityListener.onNoSelection();
    	}
    	// setMode sets the mode and clears the table, and it updates the header before
    	// similarArticle is assigned.
    	setMode(MODE_SIMILAR_ARTICLES);
    	similarArticle = s;
    	fillArticleList(results);
    	// The header is updated again because the call inside setMode ran before similarArticle
    	// held the new article.
    	updateHeader();
    }
    
    /**
	 * Updates header of the list to carry appropriate title and description
	 * according to current mode
	 */
	public void updateHeader(){
		TextView tvHeaderTitle = (TextView)getActivity().findViewById(R.id.tvHeaderTitle);
		TextView tvHeaderDescription = (TextView)getActivity().findViewById(R.id.tvHeaderDescription);
		View llHeaderLogo = getActivity().findViewById(R.id.llHeaderLogo);
		View llHeaderText = getActivity().findViewById(R.id.llHeaderText);

		// API 11 (Honeycomb) is the first level where getActionBar is available.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ // ActionBar available
			getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		}
		
		// Mode 0 and recommends mode have no case here, so the header keeps whatever it showed
		// before.
		switch(mMode){
			case MODE_LIBRARY:
				if(llHeaderLogo != null) llHeaderLogo.setVisibility(View.GONE);
				if(llHeaderText != null) llHeaderText.setVisibility(View.VISIBLE);
				if(tvHeaderTitle != null) tvHeaderTitle.setText("Library");
				if(tvHeaderDescription != null) tvHeaderDescription.setText("");
				break;
			case MODE_HISTORY:
				if(llHeaderLogo != null) llHeaderLogo.setVisibility(View.GONE);
				if(llHeaderText != null) llHeaderText.setVisibility(View.VISIBLE);
				if(tvHeaderTitle != null) tvHeaderTitle.setText("History");
				if(tvHeaderDescription != null) tvHeaderDescription.setText("");
				break;
			case MODE_RESULTS:
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					getActivity().getActionBar().setDisplayShowTitleEnabled(true);
					getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					getActivity().getActionBar().setTitle("Results");
					getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
					// The second search parameter is shown as the query, so params must hold at
					// least two entries.
					if(params != null) getActivity().getActionBar().setSubtitle(resultCount+" articles for \""+params.get(1)+"\"");					
				}
				if(tvHeaderTitle != null) tvHeaderTitle.setText("Results");
				if(tvHeaderDescription != null && params != null) tvHeaderDescription.setText(resultCount+" articles for \""+params.get(1)+"\"");
				break;
			case MODE_SIMILAR_ARTICLES:
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					getActivity().getActionBar().setDisplayShowTitleEnabled(true);
					getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
					getActivity().getActionBar().setTitle("Similar Articles");
					if(similarArticle != null) getActivity().getActionBar().setSubtitle("For \""+similarArticle.title+"\"");					
				}
				if(llHeaderLogo != null) llHeaderLogo.setVisibility(View.GONE);
				if(llHeaderText != null) llHeaderText.setVisibility(View.VISIBLE);
				if(tvHeaderTitle != null) tvHeaderTitle.setText("Similar articles");
				if(tvHeaderDescription != null && similarArticle != null) tvHeaderDescription.setText("For \""+similarArticle.title+"\"");
				break;
		}
	}
    
    /**
     * Listener for selection changes to communicate activities
     *
     */
    public interface SelectionListener {
      /**
       * This is called with the clicked result whenever the activity implements this interface.
       */
      public void onSelectionChanged(SearchResult result);
      /**
       * This is called before similar articles replace the list, so any shown details can be
       * cleared.
       */
      public void onNoSelection();
    }
}
