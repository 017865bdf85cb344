/*
 * One search site as the app sees it: searches run asynchronously, and the answer comes back
 * through the site's ISearchCallback.
 */
package com.sybeNor.search;

public interface ISearchAdapter {
	/** Starts a search for the query (page 1 is the first page); the adapter's ISearchCallback gets the answer on the main thread. */
	void search(String query, int page);

	/** The site's RSS feed address for the same search, or null if the site has none. */
	String buildRssFeedFromSearch(String keywords);
}
