/*
 * Every call to search() starts its own thread and nothing cancels it, so two quick searches can
 * report in either order. encode and unescape are the text helpers the subclasses use for URLs and
 * page text.
 */
package com.sybeNor.search;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.sybeNor.Http;

/**
 * What the site adapters share: search() fetches the page that getSearchUrl names on a worker
 * thread, has parseResults read it, and reports to the callback on the main thread.
 */
public abstract class SiteAdapter implements ISearchAdapter {
	private ISearchCallback mCallback;
	private SiteSettings mSite;
	private SearchSettings mSettings;

	protected SiteAdapter(ISearchCallback callback, SiteSettings site, SearchSettings settings) {
		mCallback = callback;
		mSite = site;
		mSettings = settings;
	}

	public SiteSettings getSite() {
		return mSite;
	}

	protected abstract String getSearchUrl(String query, int page);

	protected abstract List<SearchResult> parseResults(String page, String pageUrl) throws Exception;

	@Override
	public void search(final String query, final int page) {
		// Bound to the main looper, so search() may be called from any thread and the callback
		// still runs on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread("search") {
			@Override
			public void run() {
				List<SearchResult> results = null;
				SearchException error = null;
				try {
					String url = getSearchUrl(query, page);
					results = parseResults(fetch(url), url);
					// Keeps the first maxResults in a fresh list: with a cap of 25 and 40 parsed,
					// 25 remain.
					if (results.size() > mSettings.getMaxResults()) {
						results = new ArrayList<SearchResult>(results.subList(0, mSettings.getMaxResults()));
					}
				} catch (Exception e) {
					// Any exception, a parse error included, becomes one SearchException: the site
					// name, then the exception's toString().
					error = new SearchException(mSite.getName() + ": " + e);
				}
				final List<SearchResult> found = results;
				final SearchException failure = error;
				handler.post(new Runnable() {
					public void run() {
						if (failure == null) {
							mCallback.onResultsRetrieved(SiteAdapter.this, found);
						} else {
							mCallback.onSearchError(SiteAdapter.this, failure);
						}
					}
				});
			}
		}.start();
	}

	/** Fetches a page as text (blocking). An answer other than 200 throws. */
	public static String fetch(String url) throws IOException {
		Http http = new Http(null, false);
		String page = http.downloadWebpage(new URL(url), false);
		if (page == null) {
			throw new IOException(http.getLastErrorText());
		}
		return page;
	}

	/** The keywords as one URL path segment or query value. */
	protected static String encode(String keywords) {
		try {
			// URLEncoder encodes for forms and turns a space into "+". Replacing that with %20
			// makes "big buck" into "big%20buck", valid in a path too. A literal "+" was already
			// encoded as %2B, so it is left alone.
			return URLEncoder.encode(keywords.trim(), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return keywords;
		}
	}

	protected static String unescape(String text) {
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return text == null ? null : text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}
}
