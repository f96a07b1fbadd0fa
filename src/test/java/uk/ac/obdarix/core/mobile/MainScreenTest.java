/*
 * Drives MainActivity's search tab against the local article server: the first screen, keyword and
 * advanced search, paging, refresh, server preferences and row previews. start fills the activity
 * and list fields that row, header and search then use, so start must come first. Searches finish
 * asynchronously, so tests wait on the header text, such as 23 articles for "learning", before
 * reading rows.
 */
package uk.ac.obdarix.core.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import articleserver.ArticleServer;
import uk.ac.obdarix.model.SearchResult;

public class MainScreenTest extends ServerTestBase {

	private MainActivity activity;
	private ListView list;

	private void start() throws Exception {
		activity = startMain();
		list = activity.findViewById(R.id.lwRecords);
	}

	private SearchResult row(int position) {
		return (SearchResult) list.getAdapter().getItem(position);
	}

	private String header() {
		return ((TextView) activity.findViewById(R.id.tvHeaderDescription)).getText().toString();
	}

	/**
	 * Types the keyword into the main field and presses the search button.
	 */
	private void search(String keyword) {
		((EditText) activity.findViewById(R.id.etSearchKeyword)).setText(keyword);
		activity.findViewById(R.id.btnMainSearch).performClick();
	}

	@Test
	public void startShowsSearchFormTabsAndRecommendations() throws Exception {
		start();
		assertTrue(activity.findViewById(R.id.etSearchKeyword).isShown());
		ActionBar bar = activity.getActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Search", bar.getTabAt(0).getText());
		assertEquals("Library", bar.getTabAt(1).getText());
		assertEquals("History", bar.getTabAt(2).getText());
		// Before any search, the list holds ten recommendations.
		assertEquals(10, list.getAdapter().getCount());
	}

	@Test
	public void recommendationsComeFromThreeSavedArticles() throws Exception {
		// With all the sea articles saved, the recommendations come from them, so the first row is
		// a sea article by Hana Sato.
		store(DataHelper.TABLE_DOWNLOADED, articles("sea"));
		start();
		assertEquals("Hana Sato", row(0).author);
	}

	@Test
	public void keywordSearchShowsResultsAndHeader() throws Exception {
		start();
		search("learning");
		waitFor(() -> header().equals("23 articles for \"learning\""));
		assertEquals(10, list.getAdapter().getCount());
		assertTrue(row(0).title.toLowerCase().contains("learning"));
		// Showing results hides the search form.
		assertFalse(activity.findViewById(R.id.etSearchKeyword).isShown());
	}

	@Test
	public void searchToastsNothingToSearchNoResultsAndNoServer() throws Exception {
		start();
		// An empty keyword is refused at once with a toast, without waiting on the server.
		search("");
		assertEquals("Nothing to search.", ShadowToast.getTextOfLatestToast());
		search("zebra");
		waitFor(() -> "No results found.".equals(ShadowToast.getTextOfLatestToast()));
		// Once the server is stopped, the search fails with a connection toast and the form stays
		// visible.
		server.stop();
		search("learning");
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Unable to connect"));
		assertTrue(activity.findViewById(R.id.etSearchKeyword).isShown());
	}

	@Test
	public void advancedSearchShowsTheRowsAndSendsTheirValues() throws Exception {
		start();
		assertEquals(View.GONE, activity.findViewById(R.id.trFilterAuthor).getVisibility());
		// Turning advanced mode on shows the four filter rows and renames its own item to Simple.
		assertEquals("Simple", clickMenu(activity, R.id.menu_advanced).getTitle());
		for (int row : new int[] { R.id.trFilterTitle, R.id.trFilterAuthor, R.id.trFilterPublisher, R.id.trFilterDate })
			assertTrue(activity.findViewById(row).isShown());
		((EditText) activity.findViewById(R.id.etSearchAuthor)).setText("Okafor");
		search("learning");
		waitFor(() -> header().equals("3 articles for \"learning\""));
		assertEquals("Amara Okafor, Lena Fischer", row(0).author);
	}

	@Test
	public void hiddenAdvancedFieldsAreNotSent() throws Exception {
		start();
		((EditText) activity.findViewById(R.id.etSearchAuthor)).setText("Okafor");
		search("learning");
		waitFor(() -> header().equals("23 articles for \"learning\""));
	}

	@Test
	public void advancedSearchWithoutKeywordSendsOnlyThePairs() throws Exception {
		start();
		clickMenu(activity, R.id.menu_advanced);
		((EditText) activity.findViewById(R.id.etSearchDate)).setText("2010");
		search("");
		waitFor(() -> header().equals("3 articles for \"2010\""));
	}

	@Test
	public void drawingTheLastRowAppendsTheNextPageUntilAnEmptyPage() throws Exception {
		start();
		search("learning");
		waitFor(() -> header().startsWith("23"));
		ListAdapter adapter = list.getAdapter();
		View progress = activity.findViewById(R.id.pbResults);
		// Drawing row 9, the last of the first page, loads the second page: 10 rows become 20.
		adapter.getView(9, null, list);
		waitFor(() -> adapter.getCount() == 20);
		// Drawing row 19 loads the last three rows, and the progress bar hides again.
		adapter.getView(19, null, list);
		waitFor(() -> adapter.getCount() == 23 && progress.getVisibility() == View.GONE);
		assertNotEquals(row(0).identifier, row(10).identifier);
		// Drawing the last row asks for another page, which comes back empty; the progress bar
		// shows until it does.
		adapter.getView(22, null, list);
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> progress.getVisibility() == View.GONE);
		// After the empty page no more is fetched: the bar stays hidden and the count stays at 23.
		adapter.getView(22, null, list);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(23, adapter.getCount());
	}

	@Test
	public void refreshFetchesTheRecommendationsAgain() throws Exception {
		start();
		String first = row(0).identifier;
		// Articles saved after the start change the recommendations only after refresh.
		store(DataHelper.TABLE_DOWNLOADED, articles("sea"));
		clickMenu(activity, R.id.menu_refresh);
		waitFor(() -> list.getAdapter().getCount() > 0 && !row(0).identifier.equals(first));
		assertEquals("Hana Sato", row(0).author);
	}

	@Test
	public void preferencesChangeTheServerOfTheNextCall() throws Exception {
		start();
		clickMenu(activity, R.id.menu_preferences);
		assertEquals(MainPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		ArticleServer other = new ArticleServer(0);
		other.start();
		server.stop();
		MainPreferences preferences = Robolectric.buildActivity(MainPreferences.class).setup().get();
		((EditTextPreference) preferences.findPreference("serverPort")).setText(String.valueOf(other.getPort()));
		search("coral");
		waitFor(() -> header().equals("1 articles for \"coral\""));
		other.stop();
	}

	@Test
	public void rowsShowTheSmallPreviewImage() throws Exception {
		start();
		ImageView preview = list.getChildAt(0).findViewById(R.id.ivPreviewImage);
		waitFor(() -> preview.getDrawable() != null);
		// The row preview is the small image, 36 pixels wide.
		assertEquals(36, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
	}
}
