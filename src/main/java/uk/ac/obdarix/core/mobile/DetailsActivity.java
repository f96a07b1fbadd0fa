/*
 * Shows the details of one SearchResult, passed in the intent extra "recordDetails", by hosting a
 * DetailsFragment in the content view. The fragment is added only when none with its tag exists
 * yet, so a fragment the fragment manager restores after recreation is reused. Each time the
 * activity starts, onStart passes the current result to that fragment.
 */
package uk.ac.obdarix.core.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.Serializable;

import uk.ac.obdarix.model.SearchResult;

public class DetailsActivity extends FragmentActivity implements DetailsFragment.UpdateListener{
	private SearchResult searchResult; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent(); 
        Bundle extras = intent.getExtras(); 
        if(extras != null){
        	Serializable ser = extras.getSerializable("recordDetails");
        	if(ser != null)
        		searchResult = (SearchResult) ser;
        }
        DetailsFragment fragment = (DetailsFragment) getSupportFragmentManager().findFragmentByTag(DetailsFragment.TAG); 
        if(fragment == null){ 
        	// If the extra is missing, searchResult stays null and the fragment is still created
        	// with it.
        	fragment = new DetailsFragment(searchResult); 
        	getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, DetailsFragment.TAG).commit();
        }
    }

    @Override
    protected void onStart(){
    	super.onStart();
    	DetailsFragment fragment = (DetailsFragment) getSupportFragmentManager().findFragmentByTag(DetailsFragment.TAG); 
        if(fragment != null){
        	fragment.setResult(searchResult); 
        }
    }

	@Override
	public void onDelete(SearchResult sr) {
	}
}
