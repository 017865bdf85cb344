/*
 * Streams the response through an XmlPullParser event loop. An Item is filled in between an item's
 * start and end tags, and each finished one is appended to the Channel that getChannel() returns
 * afterwards.
 */
package com.sybeNor.ifies;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches an RSS 2.0 feed and reads its channel's items. parse() blocks on the network, so call
 * it on a worker thread. An http URL opens an HttpURLConnection, so the JVM's proxy settings apply.
 */
public class RssParser {
	private String mFeedUrl;
	private Channel mChannel;

	public RssParser(String feedUrl) {
		mFeedUrl = feedUrl;
	}

	/** Throws on a bad URL, a network error or malformed XML. */
	public void parse() throws Exception {
		// Cleared first, so no channel from an earlier call survives a new parse.
		mChannel = null;
		URLConnection conn = new URL(mFeedUrl).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		InputStream in = conn.getInputStream();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(in, null);
			Item item = null;
			int itemDepth = 0;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// Only the first channel tag starts a Channel, and an item tag counts only
					// after that, so items outside a channel are skipped.
					if (item == null) {
						if (name.equals("channel") && mChannel == null) {
							mChannel = new Channel();
						} else if (name.equals("item") && mChannel != null) {
							item = new Item();
							itemDepth = parser.getDepth();
						}
					} else if (parser.getDepth() == itemDepth + 1) {
						if (name.equals("title")) {
							item.mTitle = parser.nextText().trim();
						} else if (name.equals("link")) {
							item.mLink = parser.nextText().trim();
						} else if (name.equals("guid")) {
							item.mGuid = parser.nextText().trim();
						} else if (name.equals("pubDate")) {
							item.setPubDate(parser.nextText().trim());
						} else if (name.equals("enclosure")) {
							item.mEnclosureUrl = parser.getAttributeValue(null, "url");
						}
					}
				} else if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == itemDepth) {
					mChannel.getItems().add(item);
					item = null;
				}
			}
		} finally {
			in.close();
		}
	}

	/** The feed's channel, or null when the parsed document has none. */
	public Channel getChannel() {
		return mChannel;
	}
}
