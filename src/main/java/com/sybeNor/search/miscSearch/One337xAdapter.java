/*
 * Parses a site's HTML result rows into SearchResults whose torrent URL is the details page. It
 * also offers static helpers that recognise such a page and later fetch the .torrent link from it.
 */
package com.sybeNor.search.miscSearch;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sybeNor.search.ISearchCallback;
import com.sybeNor.search.SearchResult;
import com.sybeNor.search.SearchSettings;
import com.sybeNor.search.SiteAdapter;
import com.sybeNor.search.SiteSettings;

/**
 * 1337x lists search results as HTML table rows that link the torrents' details pages; the .torrent
 * link is on the details page. A result's torrent URL is therefore its details page, which
 * downloadAndParseDetailsLink turns into the .torrent link.
 */
public class One337xAdapter extends SiteAdapter {
	/**
	 * Groups: 1 details link, 2 title, 3 seeds, 4 leeches, 5 size. The size comes last here but
	 * goes before the counts in the SearchResult constructor.
	 */
	private static final Pattern ROW = Pattern.compile(
			"<td class=\"coll-1 name\"><a href=\"([^\"]*)\">([^<]*)</a></td><td class=\"coll-2 seeds\">(\\d+)</td>"
			+ "<td class=\"coll-3 leeches\">(\\d+)</td><td class=\"coll-4 size\">([^<]*)</td>");
	/**
	 * Takes the first href on the page that ends in .torrent.
	 */
	private static final Pattern TORRENT_LINK = Pattern.compile("href=\"([^\"]+\\.torrent)\"");

	public One337xAdapter(ISearchCallback callback, SiteSettings site, SearchSettings settings) {
		super(callback, site, settings);
	}

	@Override
	protected String getSearchUrl(String query, int page) {
		return "http://1337x.org/search/" + encode(query) + "/" + page + "/";
	}

	/** 1337x has no feed for a search. */
	@Override
	public String buildRssFeedFromSearch(String keywords) {
		return null;
	}

	@Override
	protected List<SearchResult> parseResults(String page, String pageUrl) throws Exception {
		URL base = new URL(pageUrl);
		List<SearchResult> results = new ArrayList<SearchResult>();
		Matcher m = ROW.matcher(page);
		while (m.find()) {
			String details = new URL(base, unescape(m.group(1))).toString();
			// The row gives no date, so it is null.
			results.add(new SearchResult(unescape(m.group(2)), details, details, m.group(5), null,
					Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))));
		}
		return results;
	}

	/** True for a 1337x details page, such as the torrent URLs of this adapter's results. */
	public static boolean isOne337xAdapterLink(String url) {
		return url != null && url.matches("https?://(www\\.)?1337x\\.[a-z]+/torrent/.*");
	}

	/** Fetches a details page (blocking) and gives the .torrent link on it, or null. */
	public static String downloadAndParseDetailsLink(String url) {
		try {
			Matcher m = TORRENT_LINK.matcher(fetch(url));
			return m.find() ? new URL(new URL(url), unescape(m.group(1))).toString() : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
