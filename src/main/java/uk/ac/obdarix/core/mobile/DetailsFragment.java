/*
 * Shows one search result's details in views looked up through the host activity, and keeps a
 * document-status display in step with local storage. updateDocumentStatus reads the stored path
 * and status code from DataHelper into filePath and statusCode. updateViews and
 * onPrepareOptionsMenu then turn that code into button text, colours, click targets and visible
 * menu items. Downloads go either through DownloadService, whose completion broadcast reaches
 * downloadServiceReceiver, or through Utils with downloadCallback, and both paths end in
 * updateDocumentStatus. setResult needs the activity's views, so a result given to the constructor
 * is only applied in onStart.
 */
package uk.ac.obdarix.core.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;

import uk.ac.obdarix.model.SearchResult;
import uk.ac.obdarix.model.SearchResults;

public class DetailsFragment extends Fragment {
	
	/**
	 * Set in onAttach to the host activity, or null when the host does not implement
	 * UpdateListener. setResult also tests it against DetailsActivity to decide whether to style
	 * the action bar.
	 */
	UpdateListener mActivityListener;
	
	/**
	 * Told which result was removed after the menu's delete action has dropped its downloaded
	 * record.
	 */
	public interface UpdateListener {
		public void onDelete(SearchResult result);
	}
	
	/**
	 * Local path from DataHelper.getDocumentPath, refreshed by updateDocumentStatus and handed to
	 * Utils.openDocument.
	 */
	String filePath;
	boolean titleExpanded = false; 
	/**
	 * Holds 0 until the first updateDocumentStatus. If it matches no DataHelper STATUS_ constant,
	 * both status switches leave views and menu unchanged.
	 */
	int statusCode = 0;
	/**
	 * Each colour pairs with the TEXT_ string of the same suffix in updateViews.
	 */
	final int COLOR_SAVED = Color.parseColor("#DD22AA33");
	final int COLOR_AVAILABLE = Color.parseColor("#DD22AAAA");
	final int COLOR_UNAVAILABLE = Color.parseColor("#DDAA2222");
	final String TEXT_SAVED = "Document saved to device";
	final String TEXT_AVAILABLE = "Document available on server";
	final String TEXT_UNAVAILABLE = "Document unavailable";
	/**
	 * Becomes true at the end of setResult. After that, onStart only refreshes the status instead
	 * of filling every view again.
	 */
	private boolean resultSet = false;
	
	SearchResult searchResult;
	SharedPreferences prefs;
	
	URI uri;
	
	DrawableManager drawableManager;
	
	public static String TAG = DetailsFragment.class.getName();
	
	/**
	 * With this constructor searchResult stays null until setResult is called, and onStart skips
	 * setResult until then.
	 */
	public DetailsFragment() {
	}
	
	/**
	 * Only stores the result, since the views do not exist yet; onStart applies it.
	 */
	public DetailsFragment(SearchResult result) {
		searchResult = result;
	}
	
	/**
	 * Receives every DownloadService completion broadcast, not only this document's. It is
	 * registered in onAttach and when the fragment is shown, and unregistered when hidden or
	 * detached.
	 */
	BroadcastReceiver downloadServiceReceiver = new BroadcastReceiver() {			

        @Override
        public void onReceive(Context context, Intent intent) {
			SearchResult downloadedResult = (SearchResult)intent.getExtras().get(DownloadService.INTENT_EXTRA_RESULT);
			boolean successful = intent.getExtras().getBoolean(DownloadService.INTENT_EXTRA_SUCCESSFUL);
			// Completions for other documents are ignored. A match refreshes the status before the
			// toast reports the outcome.
			if (downloadedResult.identifier.equals(DetailsFragment.this.searchResult.identifier)) {
				updateDocumentStatus();
				if (successful)
					Toast.makeText(getActivity(), "Document successfully downloaded", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getActivity(), "Unable to save documet to device, cannot access device storage (try disabling USB mass storage mode)", Toast.LENGTH_LONG).show();
			}
        }
    };
    
    /**
     * Used only on the older-API download path in downloadDocument.
     */
    DownloadCallback downloadCallback = new DownloadCallback() {
		
		@Override
		public void downloadFinished() {
			updateDocumentStatus();
		}
	};
	
	OnClickListener downloadListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
            // setCancelable(false) means the dialog closes only through Yes, which starts the
            // download, or No.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Document is available on server, do you want to download it?")
                   .setCancelable(false)
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   downloadDocument();
                       }
                   })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
                }
            });
    		AlertDialog alert = builder.create();
    		alert.show();
		}
	};
	
	OnClickListener expandTitleListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles between the five-line and two-line title.
			expandTitle(!titleExpanded, v);
		}
	}; 
	
	OnClickListener findSimilarListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			findSimilar();
		}
	};
	
	OnClickListener openFileListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			openDocument();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.record_details, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment's own view is not inflated yet at this point, so this finds the button only
		// if it is already in the activity's layout.
		Button btnFindSimilar = (Button) getActivity().findViewById(R.id.btnFindSimilar);
		if (btnFindSimilar != null)
			btnFindSimilar.setOnClickListener(findSimilarListener);
		
		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
		setHasOptionsMenu(true);
		
		// Created here because setResult uses it to fetch the preview image.
		drawableManager = new DrawableManager(getActivity());
	}

	/**
	 * Views are found through getActivity(), so this must run once the fragment's layout is
	 * attached, as it is from onStart. Each call also records the result in the browsed table.
	 */
	public void setResult(final SearchResult result) {
		searchResult = result;
		
		TextView twTitle = (TextView) getActivity().findViewById(R.id.twTitle);
		// When there is no twTitle, tvHeaderDescription shows the title instead. Only twTitle is
		// made expandable, and it is reset to two lines.
		if (twTitle == null)
			twTitle = (TextView) getActivity().findViewById(R.id.tvHeaderDescription);
		else {
			twTitle.setOnClickListener(expandTitleListener);
			expandTitle(false, twTitle);
		}
		if (twTitle != null) {
			twTitle.setText(searchResult.title);
		}
		
		// The action bar exists from API 11. It is restyled only when hosted by DetailsActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (DetailsFragment.this.mActivityListener instanceof DetailsActivity) {
				ActionBar actionBar = getActivity().getActionBar();
				actionBar.setTitle("Article details");
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		
		TextView tvHeaderTitle = (TextView) getActivity().findViewById(R.id.tvHeaderTitle);
		if (tvHeaderTitle != null)
			tvHeaderTitle.setText("Article details");
		
		View llHeaderLogo = getActivity().findViewById(R.id.llHeaderLogo);
		if (llHeaderLogo != null)
			llHeaderLogo.setVisibility(View.GONE);
		
		View llHeaderText = getActivity().findViewById(R.id.llHeaderText);
		if (llHeaderText != null)
			llHeaderText.setVisibility(View.VISIBLE);
		
		TextView twDate = (TextView) getActivity().findViewById(R.id.twDate);
		twDate.setText(searchResult.date);
		TextView twAbstract = (TextView) getActivity().findViewById(R.id.twAbstract);
		twAbstract.setText(searchResult.articleAbstract);
		TextView twAuthors = (TextView) getActivity().findViewById(R.id.twAuthors);
		twAuthors.setText(searchResult.author);
		TextView twPublisher = (TextView) getActivity().findViewById(R.id.twPublisher);
		twPublisher.setText(searchResult.publisher);
		
		ImageView ivLargePreview = (ImageView) getActivity().findViewById(R.id.ivLargePreview);
		if (ivLargePreview != null) {
			// The preview stays hidden until DrawableManager handles the fetched image. The URL is
			// the image base, then the identifier, then "large": for identifier 42 it is
			// "<base>/42/large".
			ivLargePreview.setVisibility(View.GONE);
			drawableManager.fetchDrawableOnThread(new Utils(getActivity()).getImageBaseUrl() + "/" +
					result.identifier + "/" +
					"large", ivLargePreview);
		}
		
		// Runs before the browsed insert, so the status view and menu are correct even if
		// recording fails.
		updateDocumentStatus();
		
		DataHelper dh = new DataHelper(getActivity());
		dh.insert(searchResult, DataHelper.TABLE_BROWSED);
		dh.finalize();

		resultSet = true;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Hiding through a fragment transaction stops broadcasts from reaching a hidden fragment,
		// and showing it again re-registers.
		if (!hidden)
	        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadServiceReceiver,
	                new IntentFilter(DownloadService.INTENT_DOWNLOAD_ARTICLE));
		else
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadServiceReceiver);
	}
	
	public void expandTitle(boolean expand, View v) {
		// A view that is not a TextView is ignored, and titleExpanded keeps its old value.
		if (v instanceof TextView) {
			TextView titleView = (TextView)v;
			if (expand) {
				titleView.setMaxLines(5);
			}
			else
				titleView.setMaxLines(2);
			titleExpanded = expand;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// On the first start with a constructor-supplied result, everything is filled. Later
		// starts, such as after returning from another screen, only re-read the status.
		if (!resultSet && searchResult != null)
			setResult(searchResult);
		else
			updateDocumentStatus();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registering here lets completions arrive even before the fragment is shown.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadServiceReceiver,
                new IntentFilter(DownloadService.INTENT_DOWNLOAD_ARTICLE));
		
        // The container activity is expected to implement the callback interface;
        // if it does not, this is logged and no listener is used
        try {
            mActivityListener = (UpdateListener) activity;
        } catch (ClassCastException e) {
            Log.e("DetailsActivity - onAttach()",activity.toString() + " must implement UpdateListener");
            mActivityListener = null;
        }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onAttach.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadServiceReceiver);
	}
	
	public void updateDocumentStatus() {
		if (searchResult != null) {
			DataHelper dh = new DataHelper(getActivity());
			filePath = dh.getDocumentPath(searchResult);
			// Copying the path into the result means later share and delete calls, which receive
			// searchResult, carry the current path.
			searchResult.pdfPath = filePath;
			statusCode = dh.getDocumentStatus(searchResult);
			dh.finalize();
			updateViews();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From API 11 the menu is rebuilt on demand, so it is invalidated to make
				// onPrepareOptionsMenu run with the new statusCode. Older versions call
				// onPrepareOptionsMenu each time the menu opens.
				getActivity().invalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		MenuItem itemView = menu.findItem(R.id.menu_view);
		MenuItem itemSave = menu.findItem(R.id.menu_save);
		MenuItem itemDelete = menu.findItem(R.id.menu_delete);
		MenuItem itemSharePdf = menu.findItem(R.id.menu_share_pdf);
		MenuItem itemShareLinkPdf = menu.findItem(R.id.menu_share_link_pdf);
		
		// Saved shows view, delete and both shares and hides save. Available shows save and the
		// PDF link share. Unavailable hides all five items.
		switch (statusCode) {
			case DataHelper.STATUS_SAVED:
				// Only the view and save items are checked for presence before all five are
				// changed.
				if (itemView != null && itemSave != null) {
					itemView.setVisible(true);
					itemSave.setVisible(false);
					itemDelete.setVisible(true);
					itemSharePdf.setVisible(true);
					itemShareLinkPdf.setVisible(true);
				}
				break;
			case DataHelper.STATUS_AVAILABLE:
				if (itemView != null && itemSave != null) {
					itemView.setVisible(false);
					itemSave.setVisible(true);
					itemDelete.setVisible(false);
					itemSharePdf.setVisible(false);
					itemShareLinkPdf.setVisible(true);
				}
				break;
			case DataHelper.STATUS_UNAVAILABLE:
				if (itemView != null && itemSave != null) {
					itemView.setVisible(false);
					itemSave.setVisible(false);
					itemDelete.setVisible(false);
					itemSharePdf.setVisible(false);
					itemShareLinkPdf.setVisible(false);
				}
				break;
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.menu_details, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation returns to the previous back-stack entry instead of finishing the
				// activity.
				getActivity().getSupportFragmentManager().popBackStack();
				break;
    		case R.id.menu_save:
    			downloadDocument();
    			break;
    		case R.id.menu_view:
    			openDocument();
    			break;
    		case R.id.menu_find_similar:
    			findSimilar();
    			break;
    		case R.id.menu_share_pdf:
    			new Utils(getActivity()).sharePdf(Utils.SHARE_MODE_PDF, searchResult);
    			break;
    		case R.id.menu_share_link_article:
    			new Utils(getActivity()).sharePdf(Utils.SHARE_MODE_ARTICLE_LINK, searchResult);
    			break;
    		case R.id.menu_share_link_pdf:
    			new Utils(getActivity()).sharePdf(Utils.SHARE_MODE_PDF_LINK, searchResult);
    			break;
    		case R.id.menu_delete:
    			DataHelper dh = new DataHelper(getActivity());
    			// Only the downloaded record is deleted, and the refresh that follows normally
    			// moves the status off saved. The host is told afterwards.
    			dh.deleteRecord(DataHelper.TABLE_DOWNLOADED, searchResult);
    			dh.finalize();
    			updateDocumentStatus();
    			
    			if (mActivityListener != null)
    				mActivityListener.onDelete(searchResult);
    			
    			break;
    		default:
    			// Unhandled items go to the superclass; every handled item returns true.
    			return super.onOptionsItemSelected(item);
    	}
    	
    	return true;
	}
	
	public void updateViews() {
		// The save button is optional in the layout, so it alone is null-checked. The status text,
		// PDF icon and preview are looked up without a check.
		Button btnPdf = (Button) getActivity().findViewById(R.id.btnSave);
		TextView twStatus = (TextView) getActivity().findViewById(R.id.twStatus);
		ImageView imgPdf = (ImageView) getActivity().findViewById(R.id.imgPdf);
		View ivLargePreview = getActivity().findViewById(R.id.ivLargePreview);
		
		switch (statusCode) {
			case DataHelper.STATUS_SAVED:
				if (btnPdf != null) {
					// In the saved state the button, preview and icon all open the file. In the
					// available state they all ask to download.
					btnPdf.setOnClickListener(openFileListener);
					btnPdf.setText("Open document");
				}
				twStatus.setText(TEXT_SAVED);
				twStatus.setTextColor(COLOR_SAVED);
				imgPdf.setImageResource(R.drawable.pdf2);
				ivLargePreview.setOnClickListener(openFileListener);
				imgPdf.setOnClickListener(openFileListener);
				break;
			case DataHelper.STATUS_AVAILABLE:
				if (btnPdf != null) {
					btnPdf.setOnClickListener(downloadListener);
					btnPdf.setText("Save to device");
				}
				twStatus.setText(TEXT_AVAILABLE);
				twStatus.setTextColor(COLOR_AVAILABLE);
				imgPdf.setImageResource(R.drawable.pdf2_grey);
				ivLargePreview.setOnClickListener(downloadListener);
				imgPdf.setOnClickListener(downloadListener);
				break;
			case DataHelper.STATUS_UNAVAILABLE:
				if (btnPdf != null) {
					// With no document the button is hidden rather than relabelled.
					btnPdf.setVisibility(View.GONE);
				}
				twStatus.setText(TEXT_UNAVAILABLE);
				twStatus.setTextColor(COLOR_UNAVAILABLE);
				imgPdf.setImageResource(R.drawable.pdf2_no);
				break;
		}
	}
	
	void downloadDocument() {
		// From API 10, DownloadService does the work and reports back through
		// downloadServiceReceiver. Earlier versions use Utils with downloadCallback, which also
		// triggers updateDocumentStatus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			Intent downloadIntent = new Intent(getActivity(), DownloadService.class);
			downloadIntent.putExtra(DownloadService.INTENT_EXTRA_RESULT, searchResult);
			getActivity().startService(downloadIntent);
		} else {
			Utils utl = new Utils(getActivity());
			utl.downloadArticleOld(searchResult, downloadCallback);
			
			Toast.makeText(getActivity(), "Downloading article to device", Toast.LENGTH_SHORT).show();
		}
	}

	void findSimilar() {
		Utils utl = new Utils(getActivity());
		utl.searchSimilarArticles(searchResult, new Utils.SearchCallback() {
			
			@Override
			public void onSuccess(SearchResults results) {
				// Zero results only shows a toast.
				if (results.resultCount > 0) {
			    	// A two-pane layout with the list fragment present gets the similar articles
			    	// in place. Otherwise ArticleListActivity is started with the results and the
			    	// source article.
			    	ArticleListFragment fragList = (ArticleListFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.list_fragment);
			    	if (fragList != null) {
			    		fragList.fillSimilarArticles(results.results, searchResult);
			    	} else {
				        Intent intent = new Intent(getActivity(), ArticleListActivity.class);
				        intent.putExtra("results", results.results);
				        intent.putExtra("similar_article", searchResult);
				        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				        getActivity().startActivity(intent);
			    	}		                	
				}
				else
					Toast.makeText(getActivity(), "No similar articles found.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNoConnection() {
			}
		});
	}
	
	void openDocument() {
		Utils utl = new Utils(getActivity());
		// Opens whatever path the last updateDocumentStatus stored, which is null if none was
		// found.
		utl.openDocument(filePath);
	}
}
