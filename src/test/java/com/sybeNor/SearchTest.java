package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.os.Parcel;

import com.sybeNor.ifies.RssParser;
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
	private List<SearchResult> mResults;
	private SearchException mError;

	@Before
	public void setUp() throws Exception {
		mServer = new SiteServer();
		mServer.start();
		mServer.useAsProxy();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Searches the site as DoSearch does and waits for the callback on the main looper. */
	private ISearchAdapter search(String key, String query) throws Exception {
		mResults = null;
		mError = null;
		ISearchAdapter adapter = SearchFactory.CreateAdapterFromSettings(new ISearchCallback() {
			public void onResultsRetrieved(ISearchAdapter site, List<SearchResult> results) {
				assertTrue(Looper.myLooper() == Looper.getMainLooper());
				mResults = results;
			}

			public void onSearchError(ISearchAdapter site, SearchException e) {
				mError = e;
			}
		}, new SiteSettings(key, key), new SearchSettings(100, true));
		assertEquals(key, SearchFactory.GetKeyFromAdapter(adapter));
		adapter.search(query, 1);
		for (long end = System.currentTimeMillis() + 10000; mResults == null && mError == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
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
	public void eachSiteFindsTheQuery() throws Exception {
		ISearchAdapter kickass = search("site_kickasstorrents", "ubuntu 12.04");
		assertEquals(Arrays.asList("Ubuntu 12.04 LTS Desktop i386", "Ubuntu 12.04 LTS Server amd64"), titles());
		SearchResult first = mResults.get(0);
		assertEquals(MyUtils.fileSizeToString(732954624L), first.getSize());
		assertEquals(1520, first.getSeeds());
		assertEquals(87, first.getLeechers());
		assertNotNull(first.getAddedDate());
		assertTrue(first.getTorrentUrl().startsWith("http://kickass.to/") && first.getTorrentUrl().endsWith(".torrent"));
		// The feed made from the last search lists the same torrents.
		RssParser feed = new RssParser(kickass.buildRssFeedFromSearch("ubuntu 12.04"));
		feed.parse();
		assertEquals(first.getTorrentUrl(), feed.getChannel().getItems().get(0).getEnclosureUrl());

		search("site_demonoid", "big buck");
		assertEquals(Arrays.asList("Big Buck Bunny 1080p"), titles());
		assertEquals("http://www.demonoid.me/files/download/4/", mResults.get(0).getTorrentUrl());
		assertEquals(380, mResults.get(0).getSeeds());

		search("site_1337x", "sintel");
		assertEquals(Arrays.asList("Sintel 2010 720p"), titles());
		String details = mResults.get(0).getTorrentUrl();
		assertTrue(One337xAdapter.isOne337xAdapterLink(details));
		assertFalse(One337xAdapter.isOne337xAdapterLink(first.getTorrentUrl()));
		assertEquals("http://1337x.org/download/5/sintel-2010-720p.torrent", One337xAdapter.downloadAndParseDetailsLink(details));
	}

	@Test
	public void failingSiteReportsError() throws Exception {
		mServer.setFailing(true);
		search("site_kickasstorrents", "ubuntu");
		assertNull(mResults);
		assertTrue(mError.toString(), mError.toString().startsWith("site_kickasstorrents: ") && mError.toString().contains("500"));
		assertNull(One337xAdapter.downloadAndParseDetailsLink("http://1337x.org/torrent/5/sintel-2010-720p/"));
	}

	@Test
	public void resultSurvivesParcel() {
		List<SearchResult> results = Arrays.asList(
				new SearchResult("A", "http://x.org/a.torrent", "http://x.org/a", "1.0MB", new Date(1234567890000L), 3, 4),
				new SearchResult("B", "magnet:?xt=urn:btih:00", "http://x.org/b", "", null, -1, -1));
		Parcel parcel = Parcel.obtain();
		parcel.writeTypedList(results);
		parcel.setDataPosition(0);
		List<SearchResult> back = parcel.createTypedArrayList(SearchResult.CREATOR);
		parcel.recycle();
		assertEquals(2, back.size());
		for (int i = 0; i < 2; i++) {
			SearchResult a = results.get(i), b = back.get(i);
			assertEquals(Arrays.asList(a.getTitle(), a.getTorrentUrl(), a.getDetailsUrl(), a.getSize(), a.getAddedDate(), a.getSeeds(), a.getLeechers()),
					Arrays.asList(b.getTitle(), b.getTorrentUrl(), b.getDetailsUrl(), b.getSize(), b.getAddedDate(), b.getSeeds(), b.getLeechers()));
		}
	}
}
