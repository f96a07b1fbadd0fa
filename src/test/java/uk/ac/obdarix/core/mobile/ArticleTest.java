/*
 * Exercises the article details screen and the save path under Robolectric, against the article
 * server that ServerTestBase runs. Helpers open DetailsActivity with the SearchResult under
 * "recordDetails" and press its menu items. The download helpers then do DownloadManager's part:
 * they run the DownloadService the app started, fetch the request's recorded URL into its recorded
 * destination, set a status and broadcast ACTION_DOWNLOAD_COMPLETE. Tests then read the status
 * text, the DataHelper tables, toasts and started intents. A save click must come before download
 * or complete, because those read the service intent and the request that the click produced.
 */
package uk.ac.obdarix.core.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import uk.ac.obdarix.model.SearchResult;

public class ArticleTest extends ServerTestBase {

	/**
	 * Used both to build intents and to reach the shadowed DownloadManager, so the requests the
	 * app queued are read back through the same context.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Opens the details of an article as MainActivity does on a small screen.
	 */
	private DetailsActivity details(SearchResult article) {
		// The extra key is the one ResultList also puts on its details intent, as ListTest checks,
		// so the screen starts as if a row had been tapped.
		Intent intent = new Intent(context, DetailsActivity.class).putExtra("recordDetails", article);
		// setup() runs create, start and resume, so the detail views are filled in by the time
		// this returns.
		return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
	}

	/**
	 * Casts the found view to TextView, so an id that names another kind of view throws
	 * ClassCastException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the DownloadService that the app started, then ends its download.
	 */
	private File download(int status) throws Exception {
		// getNextStartedService consumes the intent, so each call handles the next service the app
		// asked for; startCommand(0, 1) delivers it with start id 1.
		Robolectric.buildService(DownloadService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
		// The newest request is taken to have id count minus one: with a single save there is one
		// request, so id 0 is the one ended.
		return complete(shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() - 1, status);
	}

	/**
	 * Plays DownloadManager's part for one download: fetches the recorded URL into the recorded
	 * destination, sets the status and announces the end.
	 */
	private File complete(long id, int status) throws Exception {
		DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
		// The destination URI chosen by the app names the file, for example a path ending in
		// /33/1024.pdf for the coral article.
		File file = new File(shadowOf(request).getDestination().getPath());
		// The request's own URL is opened against the local server, so a wrong URL fails here
		// rather than in a later assertion.
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
			// REPLACE_EXISTING lets a file left by an earlier request be overwritten; the file is
			// written even when the status set next is a failure.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The status is set before the broadcast, so whatever handles the broadcast reads the
		// status chosen by the test.
		shadowOf(request).setStatus(status);
		// EXTRA_DOWNLOAD_ID carries the request id, which is how the app tells which of its
		// downloads ended.
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The condition is already true, so this call returns after waitFor's first check; the
		// assertions after complete rely on it.
		waitFor(() -> true);
		return file;
	}

	/**
	 * Opens an article and saves its PDF with a successful download, for tests that need an
	 * article already in the library.
	 */
	private DetailsActivity saved(SearchResult article) throws Exception {
		DetailsActivity activity = details(article);
		clickMenu(activity, R.id.menu_save);
		download(DownloadManager.STATUS_SUCCESSFUL);
		return activity;
	}

	@Test
	public void tappingARowShowsTheDetailsAndAddsToHistory() throws Exception {
		MainActivity main = startMain();
		ListView list = main.findViewById(R.id.lwRecords);
		// On a normal-size screen, MainActivity answers a row tap by starting DetailsActivity;
		// that intent is taken next and built here.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		assertEquals("Deep learning for tumour detection in medical images", text(activity, R.id.twTitle));
		assertEquals("Amara Okafor, Lena Fischer", text(activity, R.id.twAuthors));
		assertEquals("2011", text(activity, R.id.twDate));
		assertEquals("Northfield University Repository", text(activity, R.id.twPublisher));
		assertTrue(text(activity, R.id.twAbstract).startsWith("Convolutional networks"));
		// The article has not been saved yet, so it reads as available on the server.
		assertEquals("Document available on server", text(activity, R.id.twStatus));
		ImageView preview = activity.findViewById(R.id.ivLargePreview);
		// The large preview loads asynchronously, so the drawable is checked only once the view is
		// shown.
		waitFor(() -> preview.isShown());
		assertNotNull(preview.getDrawable());
		// Opening the details writes the article into the browsed table; 1001 is the identifier of
		// the tapped first row.
		assertEquals("1001", table(DataHelper.TABLE_BROWSED).get(0).identifier);
	}

	@Test
	public void saveFetchesThePdfIntoTheLibrary() throws Exception {
		DetailsActivity activity = details(articles("coral").get(0));
		clickMenu(activity, R.id.menu_save);
		File file = download(DownloadManager.STATUS_SUCCESSFUL);
		// The file is named repository/identifier.pdf: the coral article is identifier 1024 in
		// repository 33.
		assertTrue(file.getPath().endsWith("/33/1024.pdf"));
		// ISO-8859-1 maps every byte to one char, so the binary PDF reads as text without decoding
		// errors and the title string can be found.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("(Ocean warming and coral bleaching)"));
		assertEquals("1024", table(DataHelper.TABLE_DOWNLOADED).get(0).identifier);
		assertEquals("Document saved to device", text(activity, R.id.twStatus));
		assertEquals("Document successfully downloaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDownloadThatEndsFirstIsSavedWhileAnotherRuns() throws Exception {
		DetailsActivity first = details(articles("coral").get(0));
		clickMenu(first, R.id.menu_save);
		DetailsActivity second = details(articles("bell").get(0));
		clickMenu(second, R.id.menu_save);
		// One service instance receives both intents, with start ids 1 and 2, in the order coral
		// then bell.
		Robolectric.buildService(DownloadService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1)
				.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
		// Only request 1, the bell save, ends; request 0 for coral is never completed.
		complete(1, DownloadManager.STATUS_SUCCESSFUL);
		// The finished download is matched by its id: only bell is stored, and only the second
		// screen changes its status.
		assertEquals(articles("bell").get(0).identifier, table(DataHelper.TABLE_DOWNLOADED).get(0).identifier);
		assertEquals("Document saved to device", text(second, R.id.twStatus));
		assertEquals("Document available on server", text(first, R.id.twStatus));
	}

	@Test
	public void aFailedDownloadLeavesTheArticleUnsaved() throws Exception {
		DetailsActivity activity = details(articles("coral").get(0));
		clickMenu(activity, R.id.menu_save);
		// Even though the file is written, a failed status must leave no library row and keep the
		// status text unchanged.
		download(DownloadManager.STATUS_FAILED);
		assertTrue(table(DataHelper.TABLE_DOWNLOADED).isEmpty());
		assertEquals("Document available on server", text(activity, R.id.twStatus));
	}

	@Test
	public void oldDownloadSavesThroughDownloadFileTask() throws Exception {
		DetailsActivity activity = details(articles("coral").get(0));
		// A one-element array lets the lambda set a flag that waitFor can then poll.
		boolean[] finished = { false };
		new Utils(activity).downloadArticleOld(articles("coral").get(0), () -> finished[0] = true);
		waitFor(() -> finished[0]);
		// The stored pdfPath here is a plain file path, since new File on it finds the saved file.
		assertTrue(new File(table(DataHelper.TABLE_DOWNLOADED).get(0).pdfPath).exists());
	}

	@Test
	public void openStartsAPdfViewerOrToastsWithoutOne() throws Exception {
		DetailsActivity activity = saved(articles("coral").get(0));
		clickMenu(activity, R.id.menu_view);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(new File(view.getData().getPath()).exists());
		// With checkActivities on, startActivity fails when no activity resolves the intent, so
		// the second View click reaches the app's no-viewer toast.
		shadowOf(context).checkActivities(true);
		clickMenu(activity, R.id.menu_view);
		assertEquals("No Application Available to View PDF", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clicks a share item, checks that a chooser was started and returns the intent wrapped in its
	 * EXTRA_INTENT.
	 */
	private Intent shared(Activity activity, int item) {
		clickMenu(activity, item);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareOffersThePdfOrItsLinkOrTheArticleLink() throws Exception {
		DetailsActivity activity = saved(articles("coral").get(0));
		// The default server settings give host localhost, the base class's port and path /core/.
		String base = "http://localhost:" + server.getPort() + "/core/";
		Intent pdf = shared(activity, R.id.menu_share_pdf);
		assertEquals(Intent.ACTION_SEND, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertTrue(((Uri) pdf.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/33/1024.pdf"));
		// Link shares end with the title, a colon, a newline and the URL; the PDF link is
		// download/pdf/identifier/repository.
		assertTrue(shared(activity, R.id.menu_share_link_pdf).getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("Ocean warming and coral bleaching:\n" + base + "download/pdf/1024/33"));
		// The article link is display/identifier, with no repository part.
		assertTrue(shared(activity, R.id.menu_share_link_article).getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("Ocean warming and coral bleaching:\n" + base + "display/1024"));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsDetailsBesideTheListAndDeleteDropsTheRow() throws Exception {
		// A real temporary file shows whether delete removes the saved PDF from disk.
		File file = File.createTempFile("article", ".pdf");
		SearchResult article = articles("coral").get(0);
		// The library stores the saved path as a file: URI.
		article.pdfPath = file.toURI().toString();
		// A second copy with the same identifier but repository 34: both rows must survive insert,
		// and delete must drop only the coral row.
		SearchResult namesake = articles("coral").get(0);
		namesake.repository = "34";
		namesake.title = "A namesake in another repository";
		store(DataHelper.TABLE_DOWNLOADED, List.of(article, namesake));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// On a large screen the list and the details share MainActivity, so tapping a row fills
		// the detail views in place.
		main.getActionBar().getTabAt(MainActivity.TAB_SAVED).select();
		waitFor(() -> true);
		ListView list = main.findViewById(R.id.lwRecords);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> main.findViewById(R.id.twTitle).isShown());
		assertEquals("Ocean warming and coral bleaching", text(main, R.id.twTitle));
		assertEquals("Document saved to device", text(main, R.id.twStatus));
		clickMenu(main, R.id.menu_delete);
		// Of the two library rows, one remains after the delete; the table check confirms it is
		// the repository 34 copy.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("34", table(DataHelper.TABLE_DOWNLOADED).get(0).repository);
		assertFalse(file.exists());
		// After the delete, the shown article falls back to available on the server.
		assertEquals("Document available on server", text(main, R.id.twStatus));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsSimilarArticlesInPlace() throws Exception {
		MainActivity main = startMain();
		ListView list = main.findViewById(R.id.lwRecords);
		// Called directly to select an article, the same way a row tap would be reported.
		main.onSelectionChanged(articles("coral").get(0));
		waitFor(() -> main.findViewById(R.id.twTitle).isShown());
		clickMenu(main, R.id.menu_find_similar);
		// On a large screen the similar list replaces the current list in place; nothing is
		// started.
		waitFor(() -> text(main, R.id.tvHeaderTitle).equals("Similar articles"));
		assertEquals("For \"Ocean warming and coral bleaching\"", text(main, R.id.tvHeaderDescription));
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void findSimilarOpensTheListOrToastsWhenThereIsNone() throws Exception {
		DetailsActivity activity = details(articles("coral").get(0));
		clickMenu(activity, R.id.menu_find_similar);
		// The similar search runs asynchronously, so the test waits until an activity start has
		// been recorded.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		ArticleListActivity similar = Robolectric.buildActivity(ArticleListActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("Similar articles", text(similar, R.id.tvHeaderTitle));
		assertEquals(4, ((ListView) similar.findViewById(R.id.lwRecords)).getAdapter().getCount());
		// The bell article has no similar articles, so only a toast appears.
		DetailsActivity lonely = details(articles("bell").get(0));
		clickMenu(lonely, R.id.menu_find_similar);
		waitFor(() -> "No similar articles found.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void documentStatusIsSavedAvailableOrUnavailable() {
		DataHelper dh = new DataHelper(context);
		SearchResult article = articles("coral").get(0);
		assertEquals(DataHelper.STATUS_AVAILABLE, dh.getDocumentStatus(article));
		// With repository set to EMPTY, the article counts as unavailable.
		article.repository = SearchResult.EMPTY;
		assertEquals(DataHelper.STATUS_UNAVAILABLE, dh.getDocumentStatus(article));
		article = articles("coral").get(0);
		article.pdfPath = "file:/sdcard/a.pdf";
		// Inserting a copy with any pdfPath makes a fresh copy of the same article read as saved,
		// so the lookup uses the article's keys, not the object.
		dh.insert(article, DataHelper.TABLE_DOWNLOADED);
		assertEquals(DataHelper.STATUS_SAVED, dh.getDocumentStatus(articles("coral").get(0)));
		dh.finalize();
	}

	@Test
	public void insertReplacesTheRowOfTheSameRepositoryAndIdentifier() {
		SearchResult article = articles("coral").get(0);
		store(DataHelper.TABLE_BROWSED, List.of(article));
		article.title = "Renamed";
		// The second store writes the same repository and identifier with a new title, and the old
		// row must give way to it.
		store(DataHelper.TABLE_BROWSED, List.of(article));
		List<SearchResult> rows = table(DataHelper.TABLE_BROWSED);
		assertEquals(1, rows.size());
		assertEquals("Renamed", rows.get(0).title);
	}

	@Test
	public void downloadsRefuseAPathThatLeavesTheDownloadFolder() {
		SearchResult article = articles("coral").get(0);
		// A repository of "../.." would place the file outside the download folder;
		// downloadArticle returns 0 and queues no request.
		article.repository = "../..";
		assertEquals(0, new Utils(context).downloadArticle(article));
		assertEquals(0, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
		String url = "http://localhost:" + server.getPort() + "/core/download/pdf/1024/33";
		// doInBackground takes the URL, the repository and the identifier, and returns null when
		// either one would leave the folder.
		assertNull(new DownloadFileTask().doInBackground(url, "..", "x"));
		assertNull(new DownloadFileTask().doInBackground(url, "33", "../../x"));
		// A safe repository and identifier give back the path of the written file.
		assertTrue(new File(new DownloadFileTask().doInBackground(url, "33", "1024")).exists());
	}
}
