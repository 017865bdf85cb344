/*
 * Receives the outcome of a search; SiteAdapter calls exactly one of the two methods for each
 * search.
 */
package com.sybeNor.search;

import java.util.List;

/** Called on the main thread. */
public interface ISearchCallback {
	void onResultsRetrieved(ISearchAdapter site, List<SearchResult> results);

	void onSearchError(ISearchAdapter site, SearchException e);
}
