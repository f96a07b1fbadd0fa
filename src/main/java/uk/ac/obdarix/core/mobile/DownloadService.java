package uk.ac.obdarix.core.mobile;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.ac.obdarix.model.SearchResult;

/**
 * This service keeps track of articles being downloaded by the device and
 * provides interaction between anything that wants to just download an
 * article and the DownloadManager activity used by android. If a download
 * is successful or otherwise finished the DownloadService broadcasts back
 * to all things that want to know about it.
 * 
 */
public class DownloadService extends Service {

	public final static String INTENT_DOWNLOAD_ARTICLE = DownloadService.class.getName();
	public final static String INTENT_EXTRA_SUCCESSFUL = "Successful";
	public final static String INTENT_EXTRA_RESULT = "SearchResult";
	
	/**
	 * Maps DownloadManager download ids to the articles being fetched. An entry is removed once
	 * its completion is handled or its download is found failed or gone.
	 */
	private final Map<Long, SearchResult> resultMap = new HashMap<Long, SearchResult>();

	/**
	 * The downloadReceiver is a receiver for the system BroadcastManager. When 
	 * an article download completes successfully or unsuccessfully this receiver 
	 * is woken up to try and handle the downloaded file so it can then make sure
	 * anything needing to know about the download is informed.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			DownloadManager mgr = (DownloadManager) context.getSystemService (Context.DOWNLOAD_SERVICE);

			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals (broadcastAction)) {
				DownloadManager.Query query = new DownloadManager.Query();

				// The query covers every tracked id. Of its rows, the one of the download that the
				// broadcast announces is handled.
				long[] idArray = new long[resultMap.keySet().size()];
				Long[] array = new Long[resultMap.keySet().size()];
				resultMap.keySet().toArray(array); 

				for (int i=0; i<array.length; i++) {
					idArray[i] = array[i];
				}

				query.setFilterById(idArray);

				Cursor c = mgr.query(query);
				long doneId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				int idIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
				boolean found = c.moveToFirst();
				while (found && c.getLong(idIndex) != doneId)
					found = c.moveToNext();

				if (found) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

					String uriString = c.getString(uriIndex);
					long id = c.getLong(idIndex);

					SearchResult result = resultMap.get(id);

					if (result != null) {
						resultMap.remove(id);
						result.pdfPath = uriString;

						Intent viewIntent = new Intent (INTENT_DOWNLOAD_ARTICLE);
						viewIntent.putExtra (INTENT_EXTRA_RESULT, result);

						// Counts as saved only with a non-null file: URI and STATUS_SUCCESSFUL.
						// Only then is the article stored in "saved_documents".
						if (uriString != null && URI.create(uriString).getScheme().equals("file") && DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							DataHelper dh = new DataHelper (context);
							dh.insert (result, DataHelper.TABLE_DOWNLOADED);
							dh.finalize();
							
							viewIntent.putExtra(INTENT_EXTRA_SUCCESSFUL, true);
						} else {
							viewIntent.putExtra(INTENT_EXTRA_SUCCESSFUL, false);
						}
						
						// Local broadcast only, so just receivers inside this app get
						// INTENT_DOWNLOAD_ARTICLE with pdfPath filled in.
						LocalBroadcastManager.getInstance(context).sendBroadcast(viewIntent);

						// The service stops once nothing is being tracked.
						if (resultMap.isEmpty()) {
							stopSelf();
						}
					}
				}						
				c.close();
			}
		}
	};
	/**
	 * A BroadcastReceiver which will bring up the DownloadManager activity when
	 * woken up.
	 */
	BroadcastReceiver openReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent newIntent = new Intent();
			newIntent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered here and unregistered in onDestroy. The two lists must stay matched.
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		registerReceiver(openReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent. In that case
		// nothing is queued.
		if (intent != null) {
			SearchResult result = (SearchResult) intent.getExtras().get(INTENT_EXTRA_RESULT);

			boolean newArticle = true;

			// A download of the same article that failed or is no longer known may be started again.
			Iterator<Long> ids = resultMap.keySet().iterator();
			while (ids.hasNext()) {
				long id = ids.next();
				// A match that DownloadManager reports failed, or no longer knows, is dropped
				// through the iterator. This allows removal while iterating and lets the article
				// be queued again.
				if (resultMap.get(id).identifier.equals(result.identifier)) {
					newArticle = false;

					DownloadManager mgr = (DownloadManager) getSystemService (Context.DOWNLOAD_SERVICE);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(id);
					Cursor c = mgr.query(query);

					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
							newArticle = true;
							ids.remove();
						}
					} else {
						newArticle = true;
						ids.remove();
					}
					c.close();
				}
			}

			if (newArticle) {
				Utils u = new Utils(this);
				long downloadID = u.downloadArticle(result);

				Toast.makeText (this, "Downloading article to device", Toast.LENGTH_SHORT).show ();

				// The new id is the key downloadReceiver waits for.
				resultMap.put(downloadID, result);

				return START_STICKY;
			} else {
				Toast.makeText (this, "Article is already downloading. Try to remove it from downloads and download again.", Toast.LENGTH_SHORT).show ();

				return START_STICKY;
			}

		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver (downloadReceiver);
		unregisterReceiver(openReceiver);
	}
}
