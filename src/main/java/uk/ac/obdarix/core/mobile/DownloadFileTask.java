/*
 * Downloads a URL over HTTP GET into a PDF file under the CORE folder of external storage and
 * returns the file's path, or null on any failure. Each chunk written publishes progress as (bytes
 * so far, content length). The saved path is checked to stay inside CORE before any file is
 * created.
 */
package uk.ac.obdarix.core.mobile;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Task to download a remote PDF file to the device.
 *
 */
class DownloadFileTask extends AsyncTask<String, Integer, String>
{
	@Override
	protected String doInBackground(String... urls)
	{
		String folder = null;
		String title = null;
		String urlString = urls[0];
		String sdCardPath = null;

		if (urls.length >= 2) {
			folder = urls[1];
		} else {
			if (urlString.split("/").length >= 2) {
				folder = urlString.split("/")[urlString.split("/").length-2];
			}

			if (folder == null) {
				folder = "unknown";
			}
		}

		if (urls.length >= 3) {
			title = urls[2];
		} else {
			if (urlString.split("/").length >= 1) {
				title = urlString.split("/")[urlString.split("/").length-1];
			}

			if (title == null) {
				title  = "unknown";
			}
		}

		URL url = null;
		URLConnection cn;
		int len = 0;
		InputStream is = null;
		OutputStream os = null;

		if (urlString == null) {
			return null;
		}

		// Create a URL for the desired page
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();

			return null;
		}

		// Open a connection to that URL.
		try {
			cn = url.openConnection();
		} catch (IOException e2) {
			e2.printStackTrace();

			return null;
		}

		if ( !(cn instanceof HttpURLConnection)) {
			try {
				throw new IOException ("Not an HTTP connection");
			} catch (IOException e) {
				e.printStackTrace();

				return null;
			}
		}

		// Stays -1 when the server sends no length, so progress then reports -1 as the total.
		int length = -1;

		try {
			HttpURLConnection httpConn = (HttpURLConnection) cn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			length = httpConn.getContentLength();

			int response = httpConn.getResponseCode();

			// Only a 200 response is read; redirects have already been followed, and any other
			// status returns null.
			if (response == HttpURLConnection.HTTP_OK) {
				is = httpConn.getInputStream();
			} else {
				return null;
			}
		} catch (Exception ex) {
			try {
				throw new IOException ("Error connecting");
			} catch (IOException e1) {
				e1.printStackTrace();

				return null;
			}
		}

		BufferedInputStream in = new BufferedInputStream(is);

		File path = Environment.getExternalStorageDirectory();
		File baseDirectory = new File (path.getPath() + "/CORE");
		File parentDirectory = new File (path.getPath() + "/CORE/" + folder);

		sdCardPath = parentDirectory.getPath() + "/" + title + ".pdf";

		// Canonical paths resolve ".." in folder or title, so a folder such as "../x" lands
		// outside CORE and is refused. An empty folder resolves to CORE itself, which is accepted.
		try {
			String basePath = baseDirectory.getCanonicalPath();
			String parentPath = parentDirectory.getCanonicalPath();
			String filePath = new File(sdCardPath).getCanonicalPath();

			if (!(parentPath.equals(basePath) || isWithin(basePath, parentPath)) || !isWithin(basePath, filePath)) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		}

		if ( !parentDirectory.exists()) {
			if (!parentDirectory.mkdirs()) {
				return null;
			}
		}

		try {
			os = new FileOutputStream(sdCardPath);
			byte data[] = new byte[1000];
			int count;

			// read returns -1 at end of stream, which ends the loop.
			while ((count = in.read(data, 0, data.length)) > 0) {
				os.write(data, 0, count);
				len += count;

				publishProgress(len, length);
			}

			in.close();
			os.flush();
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// The partial file is removed, so a failed download leaves nothing behind.
			try {
				in.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
			new File(sdCardPath).delete();

			return null;
		}

		return sdCardPath;
	}

	/**
	 * The separator is appended so that a sibling such as "/sdcard/CORE2/f" is not taken as inside
	 * "/sdcard/CORE".
	 */
	private static boolean isWithin(String basePath, String childPath)
	{
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return childPath.startsWith(prefix);
	}
}
