package uk.ac.obdarix.core.mobile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.ac.obdarix.model.SearchResults;

public class SearchRulesTest extends ServerTestBase {

	@Test
	public void searchArticlesHandsTheServersResultsToTheCallback() throws Exception {
		AtomicReference<SearchResults> answer = new AtomicReference<SearchResults>();
		new Utils(RuntimeEnvironment.getApplication()).searchArticles(new ArrayList<String>(Arrays.asList("default", "coral")),
				new Utils.SearchCallback() {
					public void onSuccess(SearchResults results) {
						answer.set(results);
					}

					public void onNoConnection() {
					}
				});
		waitFor(() -> answer.get() != null);
		assertEquals(1, answer.get().resultCount);
		assertEquals("Ocean warming and coral bleaching", answer.get().results.get(0).title);
	}
}
