package uk.ac.obdarix.core.mobile;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Caches drawables by URL string for the life of this instance. Entries are never removed.
 */
public class DrawableManager {

	private final Map<String, Drawable> drawableMap;
	private Context context = null;

	public DrawableManager(Context c) {
		// Written from the fetch threads and read on the UI thread.
		drawableMap = Collections.synchronizedMap(new HashMap<String, Drawable>());
		this.context = c;
	}
	
	/**
	 * Fetches the image from the web, and returns it formatted as an android Drawable.
	 * <b>This method should not be called from the main UI thread.</b>
	 * 
	 * @param urlString - The URL of the image to be fetched.
	 * @return The image, as an android Drawable.
	 */
	public Drawable fetchDrawable(String urlString) {
		Drawable drawable = null;
		
		// Failed fetches are not cached and return null, so a later call tries the network again.
		if (drawableMap.containsKey(urlString)) {
			drawable = drawableMap.get(urlString);
		} else {
			try {
				InputStream is = fetch(urlString);
				drawable = new BitmapDrawable(context.getResources(), is);

				drawableMap.put(urlString, drawable);
				is.close();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
		}
		
		return drawable;
	}

	/**
	 * Fetches the image from the web on a new thread and calls the drawing function
	 * on the UI thread using a message from a Handler. Takes the URL from which to
	 * download the image and the ImageView on which to display the image once it
	 * has been fetched from the web.
	 */
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		// A cached image is shown at once. The thread below still runs, but it is served from the
		// cache.
		if (drawableMap.containsKey(urlString)) {
			Drawable image = drawableMap.get(urlString);
			
			if (image != null) {
				imageView.setImageDrawable (image);
				imageView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * We need to perform network communication on another thread to allow the UI to stay responsive.
		 * Once the fetchDrawable method has returned a drawable to be displayed in the list we pass this
		 * drawable on to the Handler to be set in the correct imageView.
		 */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage (Message message) {
				Drawable image = (Drawable) message.obj;

				if (image != null) {
					imageView.setImageDrawable (image);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {
				Drawable d = fetchDrawable(urlString);
				// The what code 1 is not read by handleMessage. Only obj matters, and it may be
				// null.
				Message message = handler.obtainMessage(1, d);
				handler.sendMessage(message);
			}
		};

		thread.start();
	}

	/**
	 * A simple method to fetch data from the supplied URL and return it as an InputStream.
	 * It is advisable NOT to call this method from the UI thread.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		// The caller owns the returned content stream.
		return response.getEntity().getContent();
	}
}
