/*
 * Holds one search hit as public string fields that default to the marker EMPTY, with score -1
 * meaning no score. loadFromMetadata fills the fields from an ArticleMetadataBase and puts EMPTY
 * in place of any null getter value, so none of the string fields is left null.
 */
package uk.ac.obdarix.model;

import java.io.Serializable;

public class SearchResult implements Serializable{

	private static final long serialVersionUID = -2382110453783172764L;
	public static final String EMPTY = "empty";
	public String date = EMPTY;
	public String title = EMPTY;
	public String identifier = EMPTY;
	public String pdfFile = EMPTY;
	public String publisher = EMPTY;
	public String author = EMPTY;
	public String articleAbstract = EMPTY;
	public String repository = EMPTY;
	public int score = -1;
	public String pdfPath = EMPTY;
	public void loadFromMetadata(ArticleMetadataBase metadata)
	{
		articleAbstract=assignNotNull(metadata.getDescription());
      	author=assignNotNull(metadata.getAuthorsString());
		date = assignNotNull(metadata.getDate());
      	title = assignNotNull(metadata.getTitle());
      	repository = assignNotNull(String.valueOf(metadata.getRepositoryId()));
		identifier = assignNotNull(String.valueOf(metadata.getId()));
		publisher = assignNotNull(metadata.getRepository());
		// pdfFile and pdfPath are reset to EMPTY and score to -1, so reloading a reused instance
		// clears values left over from an earlier hit.
		pdfFile = assignNotNull(EMPTY);
		pdfPath = assignNotNull(EMPTY);
		score = -1;
	}
	protected static String assignNotNull(String input)
	{
		return (input==null)?EMPTY:input;
	}
}
