/*
 * Maps a SiteSettings key to its SiteAdapter subclass and, in the other direction, recovers the
 * key from an adapter.
 */
package com.sybeNor.search;

import com.sybeNor.search.miscSearch.One337xAdapter;

public class SearchFactory {
	/** The adapter for the site's key. site_kickasstorrents and any key not known here get the KickassTorrents adapter. */
	public static ISearchAdapter CreateAdapterFromSettings(ISearchCallback callback, SiteSettings site, SearchSettings settings) {
		if (site.getKey().equals("site_demonoid"))
			return new DemonoidAdapter(callback, site, settings);
		if (site.getKey().equals("site_1337x"))
			return new One337xAdapter(callback, site, settings);
		return new KickassAdapter(callback, site, settings);
	}

	/** The key of the SiteSettings that the adapter was made for. */
	public static String GetKeyFromAdapter(ISearchAdapter adapter) {
		// The cast holds for SiteAdapter subclasses only; any other ISearchAdapter throws
		// ClassCastException.
		return ((SiteAdapter) adapter).getSite().getKey();
	}
}
