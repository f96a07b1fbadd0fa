package uk.ac.obdarix.core.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import articleserver.ArticleServer;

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
}
