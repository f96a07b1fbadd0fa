/*
 * Checks the list screens: the Library and History tabs of MainActivity, the contextual bar that
 * checked rows start, saving checked search results, and the older MainSearch and ResultList
 * screens. startOn starts the app and picks a tab, and check marks rows as a long press would,
 * then returns the ActionMode the ListView keeps. Tests fire items through that mode's menu and
 * read back DataHelper tables, started activities and started services. The activity and list
 * fields are set only by startOn, so helpers that use them must run after it.
 */
package uk.ac.obdarix.core.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import uk.ac.obdarix.core.mobile.old.MainSearch;
import uk.ac.obdarix.core.mobile.old.ResultList;
import uk.ac.obdarix.model.SearchResult;

public class ListTest extends ServerTestBase {

	/**
	 * Both fields are null until startOn runs.
	 */
	private MainActivity activity;
	private ListView list;

	/**
	 * Starts the app and selects the tab of the given list.
	 */
	private void startOn(int tab) throws Exception {
		activity = startMain();
		list = activity.findViewById(R.id.lwRecords);
		activity.getActionBar().getTabAt(tab).select();
		// The condition is already true, so this returns after waitFor's first check, once the tab
		// switch has been requested.
		waitFor(() -> true);
	}

	private String headerTitle() {
		return ((TextView) activity.findViewById(R.id.tvHeaderTitle)).getText().toString();
	}

	/**
	 * Checks the rows as a long press does and returns the contextual bar they start.
	 */
	private ActionMode check(int... positions) {
		for (int position : positions)
			list.setItemChecked(position, true);
		// The ActionMode is read from AbsListView's private field by reflection, since there is no
		// public getter; while the mode lasts, later calls return the same mode.
		return ReflectionHelpers.getField(list, "mChoiceActionMode");
	}

	@Test
	public void libraryAndHistoryListTheirTablesAndDeleteAllEmptiesThem() throws Exception {
		// Two saved and three browsed articles, so the two tabs show different counts.
		store(DataHelper.TABLE_DOWNLOADED, articles("sea").subList(0, 2));
		store(DataHelper.TABLE_BROWSED, articles("learning").subList(0, 3));
		startOn(MainActivity.TAB_SAVED);
		assertEquals("Library", headerTitle());
		assertEquals(2, list.getAdapter().getCount());
		// Switching tabs changes the header and the rows with no wait in between.
		activity.getActionBar().getTabAt(MainActivity.TAB_HISTORY).select();
		assertEquals("History", headerTitle());
		assertEquals(3, list.getAdapter().getCount());
		// Delete all first asks for confirmation, and only the positive button goes on.
		clickMenu(activity, R.id.menu_delete_all);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete all records?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Rows disappear asynchronously, so the test waits for an empty adapter.
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertTrue(table(DataHelper.TABLE_BROWSED).isEmpty());
		// Only the History table is emptied; the two library rows stay.
		assertEquals(2, table(DataHelper.TABLE_DOWNLOADED).size());
	}

	@Test
	public void checkedHistoryRowsAreCountedAndDeleted() throws Exception {
		store(DataHelper.TABLE_BROWSED, articles("learning").subList(0, 3));
		startOn(MainActivity.TAB_HISTORY);
		ActionMode mode = check(0);
		// A single checked row gets a worded subtitle, and from two rows on the subtitle shows the
		// number.
		assertEquals("One article selected", mode.getSubtitle());
		check(2);
		assertEquals("2 articles selected", mode.getSubtitle());
		// Deleting through the mode's menu removes both checked rows: three minus two leaves one
		// row in the list and in the table.
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, table(DataHelper.TABLE_BROWSED).size());
	}

	@Test
	public void checkedLibraryRowsAreSharedInOneChooser() throws Exception {
		List<SearchResult> saved = articles("sea").subList(0, 2);
		for (SearchResult article : saved)
			article.pdfPath = "file:///sdcard/CORE/" + article.repository + "/" + article.identifier + ".pdf";
		store(DataHelper.TABLE_DOWNLOADED, saved);
		startOn(MainActivity.TAB_SAVED);
		// Sharing two checked rows opens one chooser wrapping an ACTION_SEND_MULTIPLE intent with
		// both streams.
		check(0, 1).getMenu().performIdentifierAction(R.id.menu_share_pdf, 0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
	}

	@Test
	public void checkedResultRowsAreSavedToTheDevice() throws Exception {
		startOn(MainActivity.TAB_SEARCH);
		((EditText) activity.findViewById(R.id.etSearchKeyword)).setText("sea ice");
		activity.findViewById(R.id.btnMainSearch).performClick();
		waitFor(() -> ((TextView) activity.findViewById(R.id.tvHeaderDescription)).getText().toString().endsWith("\"sea ice\""));
		// Saving two checked results starts one DownloadService per row, in row order, each with
		// the article under "SearchResult".
		check(0, 1).getMenu().performIdentifierAction(R.id.menu_save, 0);
		for (int position = 0; position < 2; position++) {
			Intent download = shadowOf(activity).getNextStartedService();
			assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
			SearchResult article = (SearchResult) download.getSerializableExtra("SearchResult");
			assertEquals(((SearchResult) list.getAdapter().getItem(position)).identifier, article.identifier);
		}
		// No third service was started.
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void eachListModeOffersItsOwnContextualItems() throws Exception {
		// The same article goes into both tables so each tab has a row to check.
		store(DataHelper.TABLE_DOWNLOADED, articles("sea").subList(0, 1));
		store(DataHelper.TABLE_BROWSED, articles("sea").subList(0, 1));
		startOn(MainActivity.TAB_HISTORY);
		Menu menu = check(0).getMenu();
		// History offers only Remove: no share, view or find similar.
		assertEquals("Remove", menu.findItem(R.id.menu_delete).getTitle());
		assertNull(menu.findItem(R.id.menu_share_pdf));
		assertNull(menu.findItem(R.id.menu_view));
		assertNull(menu.findItem(R.id.menu_find_similar));
		// Ending the mode before switching tabs makes the next check start a fresh bar for the new
		// tab.
		check(0).finish();
		activity.getActionBar().getTabAt(MainActivity.TAB_SAVED).select();
		menu = check(0).getMenu();
		// The library cannot save again but can share.
		assertNull(menu.findItem(R.id.menu_save));
		assertNotNull(menu.findItem(R.id.menu_share_pdf));
		check(0).finish();
		activity.getActionBar().getTabAt(MainActivity.TAB_SEARCH).select();
		// The search tab shows recommendations loaded asynchronously, so the test waits for rows.
		waitFor(() -> list.getAdapter().getCount() > 1);
		menu = check(0).getMenu();
		assertNull(menu.findItem(R.id.menu_delete));
		assertNotNull(menu.findItem(R.id.menu_save));
	}

	@Test
	public void olderSearchScreenAddsFiltersSearchesAndPages() throws Exception {
		MainSearch search = Robolectric.buildActivity(MainSearch.class).setup().get();
		Spinner spinner = search.findViewById(R.id.spinnerFilter);
		ListView filters = search.findViewById(R.id.lwFilters);
		// The screen starts with one filter row; plus adds a row for the first field the spinner
		// still offers and takes it off the spinner.
		search.findViewById(R.id.ibtnPlus).performClick();
		waitFor(() -> filters.getChildCount() == 2);
		assertEquals("Title", ((TextView) filters.getChildAt(1).findViewById(R.id.twFilter)).getText());
		assertEquals(2, spinner.getCount());
		// Minus gives Title back to the spinner at the end, position 2, raising its count to
		// three.
		filters.getChildAt(1).findViewById(R.id.ibtnMinus).performClick();
		assertEquals(3, spinner.getCount());
		assertEquals("Title", spinner.getItemAtPosition(2));
		waitFor(() -> filters.getChildCount() == 1);
		((EditText) filters.getChildAt(0).findViewById(R.id.editSearch)).setText("learning");
		search.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		ResultList results = Robolectric.buildActivity(ResultList.class, shadowOf(search).getNextStartedActivity()).setup().get();
		// The title names the first filter's value and the total count: 23 articles for
		// "learning".
		assertEquals("Search results for \"learning\" (23 articles found)", results.getActionBar().getTitle());
		ListView rows = results.findViewById(R.id.lwRecords);
		// Only the first page of ten rows is loaded at first.
		assertEquals(10, rows.getAdapter().getCount());
		// Row 9 is drawn twice, and the wait then expects the list to hold all 23 articles.
		rows.getAdapter().getView(9, null, rows);
		rows.getAdapter().getView(9, null, rows);
		waitFor(() -> rows.getAdapter().getCount() == 23);
		// A row tap opens DetailsActivity with the row's article under "recordDetails".
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent details = shadowOf(results).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1001", ((SearchResult) details.getSerializableExtra("recordDetails")).identifier);
		search.findViewById(R.id.ibtnPlus).performClick();
		waitFor(() -> filters.getChildCount() == 2);
		((EditText) filters.getChildAt(1).findViewById(R.id.editSearch)).setText("2015");
		((EditText) filters.getChildAt(0).findViewById(R.id.editSearch)).setText("sea");
		search.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		results = Robolectric.buildActivity(ResultList.class, shadowOf(search).getNextStartedActivity()).setup().get();
		assertEquals("Search results for \"sea\" (1 articles found)", results.getActionBar().getTitle());
		((EditText) filters.getChildAt(0).findViewById(R.id.editSearch)).setText("");
		search.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		results = Robolectric.buildActivity(ResultList.class, shadowOf(search).getNextStartedActivity()).setup().get();
		assertEquals("Search results for \"2015\" (3 articles found)", results.getActionBar().getTitle());
	}

	@Test
	public void findSimilarArticlesOpensTheOlderResultList() throws Exception {
		startOn(MainActivity.TAB_SEARCH);
		// Called from Utils rather than from a menu, this opens the older ResultList with the
		// similar articles.
		new Utils(activity).findSimilarArticles(articles("coral").get(0));
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		ResultList results = Robolectric.buildActivity(ResultList.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("Similar articles for \"Ocean warming and coral bleaching\"", results.getActionBar().getTitle());
		assertEquals(4, ((ListView) results.findViewById(R.id.lwRecords)).getAdapter().getCount());
	}
}
