/*
 * Carries the cap that SiteAdapter.search() applies to each result list.
 */
package com.sybeNor.search;

public class SearchSettings {
	private int mMaxResults;

	/** The callers pass true as the second argument; nothing tells what it means, so it is not used. */
	public SearchSettings(int maxResults, boolean unused) {
		mMaxResults = maxResults;
	}

	/** A search gives at most this many results. */
	public int getMaxResults() {
		return mMaxResults;
	}
}
