/*
 * Checks Utils' server calls and query rules: keyword search, recommendations, DocumentIndexer's
 * term ranking, and the URLs built from the server preferences. The shared callback stores the
 * SearchResults it receives in answer, and tests poll that reference with waitFor because the
 * calls finish asynchronously. onNoConnection does nothing, so a failed call leaves answer null.
 */
package uk.ac.obdarix.core.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.ac.obdarix.model.SearchResult;
import uk.ac.obdarix.model.SearchResults;

public class SearchRulesTest extends ServerTestBase {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AtomicReference<SearchResults> answer = new AtomicReference<SearchResults>();
	private final Utils.SearchCallback callback = new Utils.SearchCallback() {
		public void onSuccess(SearchResults results) {
			answer.set(results);
		}

		public void onNoConnection() {
		}
	};

	@Test
	public void searchArticlesHandsTheServersResultsToTheCallback() throws Exception {
		new Utils(context).searchArticles(new ArrayList<String>(Arrays.asList("default", "coral")), callback);
		waitFor(() -> answer.get() != null);
		assertEquals(1, answer.get().resultCount);
		assertEquals("Ocean warming and coral bleaching", answer.get().results.get(0).title);
	}

	@Test
	public void topTermsAreTheMostFrequentFirst() {
		DocumentIndexer indexer = new DocumentIndexer();
		// Each title contains "ocean", so it is the term seen in all three documents.
		for (String title : new String[] { "ocean coral", "ocean ice", "ocean flood" }) {
			SearchResult doc = new SearchResult();
			doc.identifier = "id " + title;
			doc.title = title;
			indexer.writeDocument(doc);
		}
		// A document with no identifier is written as well.
		SearchResult unnamed = new SearchResult();
		unnamed.title = "ocean";
		indexer.writeDocument(unnamed);
		// finalize runs before getTopTerms reads the ranking.
		indexer.finalize();
		assertEquals("ocean", indexer.getTopTerms().get(0));
	}

	@Test
	public void recommendationsUseBrowsedArticlesWhenFewerThanThreeAreSaved() throws Exception {
		// Two saved articles are fewer than three, so the browsed genes articles drive the query;
		// its first result is 1027.
		store(DataHelper.TABLE_DOWNLOADED, articles("sea").subList(0, 2));
		store(DataHelper.TABLE_BROWSED, articles("genes"));
		new Utils(context).getRecommendations(context, callback);
		waitFor(() -> answer.get() != null);
		assertEquals("1027", answer.get().results.get(0).identifier);
	}

	@Test
	public void recommendationQueryLeavesOutTermsStartingWithADigit() throws Exception {
		SearchResult browsed = new SearchResult();
		browsed.identifier = "1";
		// A title made only of a term starting with a digit adds nothing to the recommendation
		// query.
		browsed.title = "2012";
		store(DataHelper.TABLE_BROWSED, List.of(browsed));
		new Utils(context).getRecommendations(context, callback);
		waitFor(() -> answer.get() != null);
		assertEquals(30, answer.get().resultCount);
	}

	@Test
	public void serverUrlsLeaveOutPort80AndAnEmptyPath() {
		SearchResult article = articles("coral").get(0);
		Utils utils = new Utils(context);
		assertEquals("http://localhost:" + server.getPort() + "/core/download/pdf/1024/33", utils.getPdfURI(article).toString());
		assertEquals("http://localhost:" + server.getPort() + "/core/image", utils.getImageBaseUrl());
		// Port 80 and an empty path are written to the preferences, and a new Utils then builds
		// the URLs.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverPort", "80").putString("serverPath", "").commit();
		utils = new Utils(context);
		// With port 80 the URL has no port, and with an empty path it has no /core segment before
		// display.
		assertEquals("http://localhost/display/1024", utils.getResultURI(article).toString());
		assertEquals("http://localhost/XmlRpcServlet", utils.getServletUri().toString());
	}
}
