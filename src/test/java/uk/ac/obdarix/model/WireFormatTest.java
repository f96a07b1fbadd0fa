/*
 * Checks the flat string layout that SearchResults.toArray writes and that both SearchResults
 * constructors read back, and how SearchResult.loadFromMetadata fills a result. The fixtures give
 * each field they set a distinct value derived from the id, so a field read into the wrong slot
 * changes the compared lists.
 */
package uk.ac.obdarix.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class WireFormatTest {

	/**
	 * Each of the ten fields gets a value built from id, so "1" and "2" give records that differ
	 * in every slot; id must parse as an int for the score.
	 */
	private static SearchResult result(String id) {
		SearchResult result = new SearchResult();
		result.title = "Title " + id;
		result.date = "200" + id;
		result.identifier = id;
		result.pdfFile = "file" + id;
		result.publisher = "Publisher " + id;
		result.score = Integer.parseInt(id);
		result.articleAbstract = "Abstract " + id;
		result.author = "Author " + id;
		result.repository = "1" + id;
		result.pdfPath = "path" + id;
		return result;
	}

	private static SearchResults written() {
		SearchResults written = new SearchResults();
		// The count 7 differs from the two results added, so the asserts below show that the count
		// is carried on its own and not taken from the list size.
		written.resultCount = 7;
		written.results.add(result("1"));
		written.results.add(result("2"));
		return written;
	}

	@Test
	public void bothConstructorsReadBackWhatToArrayWrote() {
		SearchResults written = written();
		ArrayList<String> flat = written.toArray();
		// One count entry plus ten entries per record gives 1 + 2 × 10 = 21.
		assertEquals(21, flat.size());
		for (SearchResults read : new SearchResults[] { new SearchResults(flat), new SearchResults(flat.toArray(new String[0])) }) {
			assertEquals(7, read.resultCount);
			assertEquals(flat, read.toArray());
		}
		ArrayList<ArrayList<String>> rows = written.toMultiArray();
		assertEquals(Arrays.asList("7"), rows.get(0));
		// Row 0 holds only the count, and row 2 is the second record, which is entries 11 to 20 of
		// the flat list.
		assertEquals(flat.subList(11, 21), rows.get(2));
	}

	@Test
	public void aTrailingPartialRecordIsDropped() {
		ArrayList<String> flat = written().toArray();
		// This leaves 16 entries: the count, one full record and five entries of the second
		// record, which both constructors drop.
		flat.subList(16, 21).clear();
		assertEquals(1, new SearchResults(flat).results.size());
		assertEquals(1, new SearchResults(flat.toArray(new String[0])).results.size());
	}

	@Test
	public void metadataFillsAResultAndEmptyMarksWhatIsMissing() {
		// The result starts with filled fields, so the asserts show that loadFromMetadata
		// overwrites them.
		SearchResult result = result("3");
		result.loadFromMetadata(new ArticleMetadataBase(1024, 33, "Lakeside", "Coral", Collections.<String>emptyList(), "2012", null));
		assertEquals("1024", result.identifier);
		assertEquals("33", result.repository);
		assertEquals("Lakeside", result.publisher);
		assertEquals("Coral", result.title);
		assertEquals("2012", result.date);
		// Author, abstract and path become EMPTY, replacing the fixture's values, where the
		// metadata gives an empty list or null.
		assertEquals(SearchResult.EMPTY, result.author);
		assertEquals(SearchResult.EMPTY, result.articleAbstract);
		assertEquals(SearchResult.EMPTY, result.pdfPath);
		// The score of 3 from result("3") is reset to -1.
		assertEquals(-1, result.score);
	}
}
