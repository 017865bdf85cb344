/*
 * Checks that a search adapter built by SearchFactory delivers its results through the callback on
 * the main looper, and that a result's torrent link can be resolved from its details page. Each
 * test starts a SiteServer and calls useAsProxy before searching, and stops it afterwards.
 * search() clears the shared mResults and mError fields, runs the query, then drives the main
 * looper until one of them is set or ten seconds pass. titles() reads mResults, so it must only
 * follow a search that returned results.
 */
package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.sybeNor.search.ISearchAdapter;
import com.sybeNor.search.ISearchCallback;
import com.sybeNor.search.SearchException;
import com.sybeNor.search.SearchFactory;
import com.sybeNor.search.SearchResult;
import com.sybeNor.search.SearchSettings;
import com.sybeNor.search.SiteSettings;
import com.sybeNor.search.miscSearch.One337xAdapter;
import com.sybeNor.stub.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private SiteServer mServer;
	/**
	 * Set only by the results callback, so a non-null value is one of the two conditions that end
	 * the wait in search().
	 */
	private List<SearchResult> mResults;
	/**
	 * Set only by the error callback; it is the other condition that ends the wait.
	 */
	private SearchException mError;

	@Before
	public void setUp() throws Exception {
		mServer = new SiteServer();
		mServer.start();
		mServer.useAsProxy();
	}

	@After
	public void tearDown() {
		// @After runs even when a test fails, so the server is stopped after every test.
		mServer.stop();
	}

	/** Searches the site as DoSearch does and waits for the callback on the main looper. */
	private ISearchAdapter search(String key, String query) throws Exception {
		// Both fields are cleared first so that a value left by an earlier search cannot end the
		// new wait at once.
		mResults = null;
		mError = null;
		ISearchAdapter adapter = SearchFactory.CreateAdapterFromSettings(new ISearchCallback() {
			public void onResultsRetrieved(ISearchAdapter site, List<SearchResult> results) {
				// Fails when results are delivered on any thread other than the main looper's.
				assertTrue(Looper.myLooper() == Looper.getMainLooper());
				mResults = results;
			}

			public void onSearchError(ISearchAdapter site, SearchException e) {
				mError = e;
			}
		}, new SiteSettings(key, key), new SearchSettings(100, true));
		// The factory must map the adapter back to the key it was built from.
		assertEquals(key, SearchFactory.GetKeyFromAdapter(adapter));
		adapter.search(query, 1);
		// The loop is bounded at 10000 ms. On timeout both fields stay null and the method returns
		// anyway, so the caller's assertions then fail.
		for (long end = System.currentTimeMillis() + 10000; mResults == null && mError == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			// Each pass sleeps 20 ms and then runs whatever is pending on the main looper, where
			// the callback is expected to arrive.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return adapter;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (SearchResult r : mResults)
			titles.add(r.getTitle());
		return titles;
	}

	@Test
	public void one337xResultResolvesItsDetailsPage() throws Exception {
		search("site_1337x", "sintel");
		assertEquals(Arrays.asList("Sintel 2010 720p"), titles());
		String details = mResults.get(0).getTorrentUrl();
		// The link check must accept the details link and reject a link that points to another
		// site.
		assertTrue(One337xAdapter.isOne337xAdapterLink(details));
		assertFalse(One337xAdapter.isOne337xAdapterLink("http://kickass.to/download/6/elephants-dream-2006.torrent"));
		// The details link is fetched from SiteServer and the .torrent link parsed out of that
		// page is returned.
		assertEquals("http://1337x.org/download/5/sintel-2010-720p.torrent", One337xAdapter.downloadAndParseDetailsLink(details));
	}
}
