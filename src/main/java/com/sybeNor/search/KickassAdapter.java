/*
 * Requests a site's search as RSS and pulls each item's fields out by plain text matching, not an
 * XML parser. The byte length becomes size text through MyUtils.
 */
package com.sybeNor.search;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sybeNor.MyUtils;

/** KickassTorrents answers searches as an RSS feed whose items carry the torrent's size, seeds and peers. */
public class KickassAdapter extends SiteAdapter {
	/**
	 * DOTALL lets an item span lines, and the reluctant .*? stops at the first closing tag, so
	 * each item is a match of its own.
	 */
	private static final Pattern ITEM = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL);
	/**
	 * Matches only when url is the first attribute of the enclosure tag; with no match the torrent
	 * URL is null.
	 */
	private static final Pattern ENCLOSURE = Pattern.compile("<enclosure url=\"([^\"]*)\"");

	public KickassAdapter(ISearchCallback callback, SiteSettings site, SearchSettings settings) {
		super(callback, site, settings);
	}

	@Override
	protected String getSearchUrl(String query, int page) {
		return "http://kickass.to/usearch/" + encode(query) + "/" + page + "/?rss=1";
	}

	@Override
	public String buildRssFeedFromSearch(String keywords) {
		return "http://kickass.to/usearch/" + encode(keywords) + "/?rss=1";
	}

	@Override
	protected List<SearchResult> parseResults(String page, String pageUrl) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		List<SearchResult> results = new ArrayList<SearchResult>();
		Matcher m = ITEM.matcher(page);
		while (m.find()) {
			String item = m.group(1);
			Matcher enclosure = ENCLOSURE.matcher(item);
			String date = tag(item, "pubDate");
			results.add(new SearchResult(unescape(tag(item, "title")),
					enclosure.find() ? unescape(enclosure.group(1)) : null,
					unescape(tag(item, "link")),
					MyUtils.fileSizeToString(Long.parseLong(tag(item, "torrent:contentLength"))),
					date == null ? null : dateFormat.parse(date),
					Integer.parseInt(tag(item, "torrent:seeds")),
					Integer.parseInt(tag(item, "torrent:peers"))));
		}
		return results;
	}

	private static String tag(String item, String name) {
		int start = item.indexOf("<" + name + ">");
		int end = item.indexOf("</" + name + ">");
		// The name's length plus two skips the opening tag: "<title>" is 7 characters. Only the
		// first occurrence is read, and null comes back when either tag is missing or the closing
		// tag comes first.
		return start < 0 || end < start ? null : item.substring(start + name.length() + 2, end).trim();
	}
}
