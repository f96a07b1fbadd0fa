package uk.ac.obdarix.core.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import articleserver.ArticleServer;
import uk.ac.obdarix.model.SearchResult;
import uk.ac.obdarix.model.SearchResults;

/**
 * Starts the stand-in article server in the test's process, on a free port, and points the app's
 * server settings at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected ArticleServer server;

	@Before
	public void startServer() throws Exception {
		server = new ArticleServer(0);
		server.start();
		pointAt(server.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void pointAt(int port) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("serverAddr", "http://localhost").putString("serverPort", String.valueOf(port))
				.putString("serverPath", "core").commit();
	}

	/**
	 * Runs the main looper until the condition holds: the app's server calls answer there from
	 * their own threads.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Starts the app as Android does and waits until its recommendations fill the list.
	 */
	static MainActivity startMain() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lwRecords);
		waitFor(() -> list.getAdapter().getCount() > 0);
		return activity;
	}

	/**
	 * The stand-in's articles for a keyword, best first.
	 */
	List<SearchResult> articles(String keyword) {
		return new SearchResults(server.searchArray(new Object[] { "default", keyword })).results;
	}

	static void store(String table, List<SearchResult> results) {
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		for (SearchResult result : results)
			dh.insert(result, table);
		dh.finalize();
	}

	static List<SearchResult> table(String table) {
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		List<SearchResult> rows = dh.selectAll(table);
		dh.finalize();
		return rows;
	}

	/**
	 * Selects an item of the activity's options menu as a tap on it does.
	 */
	static MenuItem clickMenu(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		return item;
	}
}
