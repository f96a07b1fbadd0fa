/*
 * Converts a list of search hits to and from a flat list of strings. Element 0 holds resultCount,
 * and each record then takes FIELDS_COUNT consecutive slots in the order title, date, identifier,
 * pdfFile, publisher, score, abstract, author, repository, pdfPath. The two parsing constructors
 * read that layout from a list or an array, and toArray writes it back in the same order, so the
 * field order in all three must be kept in step. toMultiArray gives the same data as one list per
 * record, preceded by a one-element list holding resultCount.
 */
package uk.ac.obdarix.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResults implements Serializable{

	private static final long serialVersionUID = 6466595279622302049L;
	public static final int FIELDS_COUNT = 10;
	public ArrayList<SearchResult> results = null;
	/**
	 * resultCount is carried separately from results.size(), and the no-argument constructor sets
	 * it to -1.
	 */
	public int resultCount;

	public SearchResults(){
		results = new ArrayList<SearchResult>();
		resultCount = -1;
	}
	
	// Flat layout: element 0 is the result count, followed by FIELDS_COUNT fields per record.
	public SearchResults(ArrayList<String> searchResults) { 
		// Element 0 must parse as an int, otherwise NumberFormatException is thrown before any
		// record is read.
		resultCount = Integer.parseInt(searchResults.get(0));
		this.results = new ArrayList<SearchResult>();
		// Integer division drops a trailing partial record: with 23 elements, (23-1)/10 gives 2
		// records read from indexes 1 to 20, and indexes 21 and 22 are ignored. Record i starts at
		// i*FIELDS_COUNT+1.
		for(int i=0; i<((searchResults.size()-1)/FIELDS_COUNT); i++){
			SearchResult result = new SearchResult();
			result.title = searchResults.get(i*FIELDS_COUNT+1);
			result.date = searchResults.get(i*FIELDS_COUNT+2);
			result.identifier = searchResults.get(i*FIELDS_COUNT+3);
			result.pdfFile = searchResults.get(i*FIELDS_COUNT+4);
			result.publisher = searchResults.get(i*FIELDS_COUNT+5);
			// score is the only numeric slot, and a non-integer string here throws
			// NumberFormatException.
			result.score = Integer.parseInt(searchResults.get(i*FIELDS_COUNT+6));
			result.articleAbstract = searchResults.get(i*FIELDS_COUNT+7);
			result.author = searchResults.get(i*FIELDS_COUNT+8);
			result.repository = searchResults.get(i*FIELDS_COUNT+9);
			result.pdfPath = searchResults.get(i*FIELDS_COUNT+10);
			results.add(result);
		}
	}
	
	public SearchResults(String[] searchResults) { 
		resultCount = Integer.parseInt(searchResults[0]);
		this.results = new ArrayList<SearchResult>();
		// Uses the same layout and the same dropping of a partial trailing record as the list
		// constructor.
		for(int i=0; i<((searchResults.length-1)/FIELDS_COUNT); i++){
			SearchResult result = new SearchResult();
			result.title = searchResults[i*FIELDS_COUNT+1];
			result.date = searchResults[i*FIELDS_COUNT+2];
			result.identifier = searchResults[i*FIELDS_COUNT+3];
			result.pdfFile = searchResults[i*FIELDS_COUNT+4];
			result.publisher = searchResults[i*FIELDS_COUNT+5];
			result.score = Integer.parseInt(searchResults[i*FIELDS_COUNT+6]);
			result.articleAbstract = searchResults[i*FIELDS_COUNT+7];
			result.author = searchResults[i*FIELDS_COUNT+8];
			result.repository = searchResults[i*FIELDS_COUNT+9];
			result.pdfPath = searchResults[i*FIELDS_COUNT+10];
			results.add(result);
		}
	}
	
	public ArrayList<String> toArray() {
		ArrayList<String> output = new ArrayList<String>();
		output.add(String.valueOf(resultCount));
		for(int i=0; i<results.size(); i++){
			output.add(results.get(i).title);	
			output.add(results.get(i).date);
			output.add(results.get(i).identifier);
			output.add(results.get(i).pdfFile);
			output.add(results.get(i).publisher);
			output.add(String.valueOf(results.get(i).score)); 
			output.add(results.get(i).articleAbstract);
			output.add(results.get(i).author);
			output.add(results.get(i).repository);
			output.add(results.get(i).pdfPath);
		}
		return output;
	}
	
	public ArrayList<ArrayList<String>> toMultiArray(){
		ArrayList<ArrayList<String>> rv = new ArrayList<ArrayList<String>>();
		ArrayList<String> dummy = new ArrayList<String>();
		dummy.add(String.valueOf(resultCount));
		rv.add(dummy);
		for(int i=0; i<results.size(); i++){
			ArrayList<String> result = new ArrayList<String>();
			result.add(results.get(i).title);	
			result.add(results.get(i).date);
			result.add(results.get(i).identifier);
			result.add(results.get(i).pdfFile);
			result.add(results.get(i).publisher);
			result.add(String.valueOf(results.get(i).score)); 
			result.add(results.get(i).articleAbstract);
			result.add(results.get(i).author);
			result.add(results.get(i).repository);
			result.add(results.get(i).pdfPath);
			rv.add(result);
		}
		return rv;		
	}

	
}
