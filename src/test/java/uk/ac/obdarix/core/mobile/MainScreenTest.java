package uk.ac.obdarix.core.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends ServerTestBase {

	@Test
	public void startShowsSearchFormTabsAndRecommendations() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.etSearchKeyword).isShown());
		ActionBar bar = activity.getActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Search", bar.getTabAt(0).getText());
		assertEquals("Library", bar.getTabAt(1).getText());
		assertEquals("History", bar.getTabAt(2).getText());
		ListView list = activity.findViewById(R.id.lwRecords);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(10, list.getAdapter().getCount());
	}
}
