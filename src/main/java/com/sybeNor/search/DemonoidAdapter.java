/*
 * Supplies the search and feed URLs for one site and reads its result page with one regex match
 * per result row, resolving relative links against the page's own URL.
 */
package com.sybeNor.search;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Demonoid lists search results as rows of an HTML table. */
public class DemonoidAdapter extends SiteAdapter {
	/**
	 * Groups: 1 details link, 2 title, 3 size, 4 seeds, 5 leechers, 6 date added, 7 torrent link.
	 * A row whose markup differs in any way is not matched.
	 */
	private static final Pattern ROW = Pattern.compile(
			"<tr class=\"result\"><td class=\"title\"><a href=\"([^\"]*)\">([^<]*)</a></td><td class=\"size\">([^<]*)</td>"
			+ "<td class=\"seeds\">(\\d+)</td><td class=\"leechers\">(\\d+)</td><td class=\"added\">([^<]*)</td>"
			+ "<td><a href=\"([^\"]*)\">");

	public DemonoidAdapter(ISearchCallback callback, SiteSettings site, SearchSettings settings) {
		super(callback, site, settings);
	}

	@Override
	protected String getSearchUrl(String query, int page) {
		return "http://www.demonoid.me/files/?query=" + encode(query) + "&page=" + page;
	}

	@Override
	public String buildRssFeedFromSearch(String keywords) {
		return "http://www.demonoid.me/rss/?query=" + encode(keywords);
	}

	@Override
	protected List<SearchResult> parseResults(String page, String pageUrl) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		URL base = new URL(pageUrl);
		List<SearchResult> results = new ArrayList<SearchResult>();
		Matcher m = ROW.matcher(page);
		while (m.find()) {
			// An added date not in yyyy-MM-dd form throws ParseException, so search() reports the
			// whole page as failed.
			results.add(new SearchResult(unescape(m.group(2)), new URL(base, unescape(m.group(7))).toString(),
					new URL(base, unescape(m.group(1))).toString(), m.group(3), dateFormat.parse(m.group(6)),
					Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))));
		}
		return results;
	}
}
