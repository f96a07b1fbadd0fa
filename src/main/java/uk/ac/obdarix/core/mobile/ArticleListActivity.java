package uk.ac.obdarix.core.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.Serializable;
import java.util.ArrayList;

import uk.ac.obdarix.model.SearchResult;

/**
 * Activity for showing list of search results. 
 *
 */
public class ArticleListActivity extends FragmentActivity {
	SearchResult similarArticle;
	ArrayList<SearchResult> results;
	   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results);

        // Get search result data from intent 
        Intent intent = getIntent();
    	Bundle data = intent.getExtras();
    	if(data!=null){
    		Serializable resultsSerial = data.getSerializable("results");
        	Serializable similarArticleSerial = data.getSerializable("similar_article");
        	
        	// Both extras must be present; if either is missing, the fields stay null and onStart
        	// leaves the list fragment untouched.
        	if ( (resultsSerial != null) && (similarArticleSerial != null) ) {
        		// Search results and similar article ref found -> save them
            	similarArticle = (SearchResult) similarArticleSerial;
            	results = (ArrayList<SearchResult>) resultsSerial;
            	
        	}
    	}   	

    }
    
    /**
     * Start the search result list display 
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart(){
    	super.onStart();
    	ArticleListFragment af = (ArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
    	// This runs on every start, so the fragment is refilled from the same intent extras each
    	// time the activity returns to the foreground. It is skipped when the layout has no
    	// list_fragment.
    	if (results != null && similarArticle != null && af != null) {
    		af.fillSimilarArticles(results, similarArticle);
    	}
    }
}
