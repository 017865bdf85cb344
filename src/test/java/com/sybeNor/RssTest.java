/*
 * Serves fixed XML from a loopback HttpServer and parses it through RssParser by URL, with each
 * context registered before start. The checks cover item fields in document order, the order that
 * the natural ordering of Item gives, and a document with no channel element. That last case
 * leaves getChannel returning null.
 */
package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.sun.net.httpserver.HttpServer;
import com.sybeNor.ifies.Item;
import com.sybeNor.ifies.RssParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
	/**
	 * Four items cover different pubDate forms, one item with a guid, one with an unparseable
	 * date, and one with no enclosure.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Feed</title>"
			+ "<item><title>Old</title><link>http://site/old</link><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
			+ "<enclosure url=\"http://site/old.torrent\" length=\"1\" type=\"application/x-bittorrent\"/></item>"
			+ "<item><title>Newest</title><link>http://site/newest</link><guid>guid-newest</guid>"
			+ "<pubDate>Wed, 03 Jan 2024 10:00:00 +0000</pubDate><enclosure url=\"http://site/newest.torrent\"/></item>"
			+ "<item><title>NoDate</title><link>http://site/nodate</link><pubDate>someday</pubDate></item>"
			+ "<item><title>Middle</title><link>http://site/middle</link><pubDate>02 Jan 2024 10:00:00 GMT</pubDate></item>"
			+ "</channel></rss>";
	private HttpServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Contexts have to be created before start so they exist when the first request arrives.
		serve("/feed.xml", FEED);
		serve("/nochannel.xml", "<?xml version=\"1.0\"?><feed><entry><title>x</title></entry></feed>");
		mServer.start();
	}

	private void serve(String path, final String body) {
		mServer.createContext(path, ex -> {
			// The body is sent with its exact byte length and the exchange is closed, so the
			// parser sees a complete document.
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	private List<Item> parseFeed() throws Exception {
		RssParser rp = new RssParser(url("/feed.xml"));
		rp.parse();
		return rp.getChannel().getItems();
	}

	@Test
	public void feedParsesAndSortsNewestFirst() throws Exception {
		List<Item> items = parseFeed();
		assertEquals(4, items.size());
		// Parsing keeps document order; sorting happens only further down.
		assertEquals("Old", items.get(0).getTitle());
		assertEquals("http://site/old", items.get(0).getLink());
		// With no guid, getTheLink falls back to the link.
		assertEquals("http://site/old", items.get(0).getTheLink());
		assertEquals("http://site/old.torrent", items.get(0).getEnclosureUrl());
		assertEquals("http://site/newest", items.get(1).getLink());
		// With a guid, getTheLink returns the guid and not the link.
		assertEquals("guid-newest", items.get(1).getTheLink());
		assertEquals("http://site/newest.torrent", items.get(1).getEnclosureUrl());
		// An item with no enclosure element returns null, not an empty string.
		assertNull(items.get(2).getEnclosureUrl());

		// as the activity and AlarmService sort; an unparseable date counts as the oldest
		Collections.sort(items, Collections.reverseOrder());
		String titles = "";
		for (Item item : items)
			titles += item.getTitle() + ",";
		// Middle's date has no weekday yet still ranks between Newest and Old, while NoDate sorts
		// last.
		assertEquals("Newest,Middle,Old,NoDate,", titles);
	}

	@Test
	public void documentWithoutChannelGivesNull() throws Exception {
		RssParser rp = new RssParser(url("/nochannel.xml"));
		rp.parse();
		// A root element other than rss, with no channel, leaves the channel null after parse
		// instead of throwing.
		assertNull(rp.getChannel());
	}
}
