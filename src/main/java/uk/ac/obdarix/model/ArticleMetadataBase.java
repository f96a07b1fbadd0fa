package uk.ac.obdarix.model;

import java.util.List;

/**
 * An article's metadata as the server holds it. SearchResult.loadFromMetadata turns it into a
 * result.
 */
public class ArticleMetadataBase {

	private final long id;
	private final int repositoryId;
	private final String repository;
	private final String title;
	private final List<String> authors;
	private final String date;
	private final String description;

	public ArticleMetadataBase(long id, int repositoryId, String repository, String title,
			List<String> authors, String date, String description) {
		this.id = id;
		this.repositoryId = repositoryId;
		this.repository = repository;
		this.title = title;
		this.authors = authors;
		this.date = date;
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public int getRepositoryId() {
		return repositoryId;
	}

	/**
	 * The name of the repository that holds the article, shown as its publisher.
	 */
	public String getRepository() {
		return repository;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The authors joined by ", ", or null when there are none.
	 */
	public String getAuthorsString() {
		return authors.isEmpty() ? null : String.join(", ", authors);
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}
}
