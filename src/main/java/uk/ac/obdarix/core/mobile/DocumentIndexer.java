/*
 * Builds an in-memory Lucene index from search results and reports the terms that appear in the
 * most documents. Call writeDocument for each result, then finalize to commit, then getTopTerms.
 * getTopTerms opens a reader on the same RAMDirectory the writer fills, and that reader sees only
 * committed documents.
 */
package uk.ac.obdarix.core.mobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

import uk.ac.obdarix.model.SearchResult;

public class DocumentIndexer {
	/**
	 * The whole index lives in memory, is shared by the writer and each reader, and disappears
	 * with this object.
	 */
	RAMDirectory dir = new RAMDirectory();
	
	IndexWriter writer;

	public DocumentIndexer() {
		try {
			// If this throws, writer stays null and later writes or commits fail.
			writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_31, new WhitespaceAnalyzer(Version.LUCENE_31)));
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (LockObtainFailedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} // build  a new index writer
	}

	/**
	 * Only identifier is stored, and it is indexed unanalyzed as one exact term so it can be
	 * matched for deletion. Author, title and abstract are analyzed but not stored. Null or EMPTY
	 * values add no field.
	 */
	public Document createIndexedDocument(SearchResult res) {
		Document doc = new Document();
		
		if (res.identifier != null && !res.identifier.equals(SearchResult.EMPTY))
		{
			doc.add(new Field("identifier",res.identifier, Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
		
		if (res.author != null && !res.author.equals(SearchResult.EMPTY))
		{
			doc.add(new Field("author",res.author, Field.Store.NO, Field.Index.ANALYZED));
		}
		
		if (res.title != null && !res.title.equals(SearchResult.EMPTY))
		{
			doc.add(new Field("title",res.title, Field.Store.NO, Field.Index.ANALYZED));
		}

		if (res.articleAbstract != null && !res.articleAbstract.equals(SearchResult.EMPTY))
		{
			doc.add(new Field("articleAbstract",res.articleAbstract, Field.Store.NO, Field.Index.ANALYZED));
		}

		return doc;
	}
	
	public void writeDocument(SearchResult res)
	{
		Document doc = createIndexedDocument(res);
		
		try { //write the file or document into this indexWriter
			
			// Deleting by identifier before adding keeps one document per identifier. A document
			// without one has nothing to replace.
			if (doc.get("identifier") != null)
				writer.deleteDocuments(new Term("identifier", doc.get("identifier")));
			
			// This per-document StandardAnalyzer replaces the configured WhitespaceAnalyzer for
			// the analyzed fields. It lowercases tokens and drops English stop words, so "The
			// Graph" indexes only "graph".
			writer.addDocument(doc, new StandardAnalyzer(Version.LUCENE_31));
			
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Overriding Object.finalize means the garbage collector may also call this. Commit makes
	 * added documents visible to readers opened afterwards, and optimize merges the index
	 * segments.
	 */
	public void finalize() {
		try {
			writer.commit();
			writer.optimize();
			
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public List<String> getTopTerms() {
		
		List<String> topTerms = new ArrayList<String>();
		
		IndexReader reader = null;
		try {
			reader = IndexReader.open(dir);
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		TermEnum terms = null;
		if (reader != null ) {
			try {
				terms = reader.terms();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		HashMap<String, Integer> termMap = new HashMap<String, Integer>();
		
		try {
			// Terms are enumerated sorted by field, then text.
			while (terms.next()) {
				
				Term term = terms.term();
				// Keys are term text only, so the same word in several fields keeps the count from
				// the last field visited. If "graph" is in 3 abstracts and 5 titles, title comes
				// last and the stored count is 5. The unanalyzed identifier values are counted as
				// terms too.
				termMap.put(term.text(), reader.docFreq(term));
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Set<Map.Entry<String, Integer>> set = termMap.entrySet();
		Object[] arr = set.toArray();
		// Sorted by descending document frequency; at most the first ten terms are returned.
		Arrays.sort(arr, new Comparator<Object>() {
			@SuppressWarnings("unchecked")
			public int compare(Object o1, Object o2) {
				return  ((Map.Entry<String, Integer>) (o2)).getValue()
						.compareTo(((Map.Entry<String, Integer>) (o1))
								.getValue());
			}
		});
		
		// Entries {a=3, b=7, c=1} sort to b, a, c and all three are returned. Fewer than ten
		// distinct terms yields a shorter list.
		for (int i = 0; i < 10 && i < (arr.length); i++) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, Integer> e = (Map.Entry<String, Integer>)arr[i];
			topTerms.add(e.getKey());
		}
		
		return topTerms;
	}
}
