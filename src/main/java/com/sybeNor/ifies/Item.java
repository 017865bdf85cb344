/*
 * RssParser writes its fields straight into the package-visible members. The pubDate is kept both
 * as text for display and as a Date for ordering.
 */
package com.sybeNor.ifies;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One RSS 2.0 &lt;item&gt;. The natural order is by publication date, oldest first; an item whose
 * date is missing or unparseable counts as the oldest.
 */
public class Item implements Comparable<Item> {
	String mTitle;
	String mLink;
	String mGuid;
	String mPubDate;
	String mEnclosureUrl;
	private Date mDate;

	void setPubDate(String pubDate) {
		mPubDate = pubDate;
		// The date is parsed once here, so compareTo never parses again; text that fails both
		// patterns leaves mDate null.
		mDate = parseRfc822(pubDate);
	}

	/** RFC 822 date, e.g. "Sat, 07 Sep 2002 00:00:01 GMT"; the day name is optional. */
	static Date parseRfc822(String s) {
		if (s == null)
			return null;
		s = s.trim();
		// Everything up to the comma is dropped: "Tue, 10 Jun 2003 04:00 GMT" becomes "10 Jun 2003
		// 04:00 GMT", which only the second pattern parses.
		int comma = s.indexOf(',');
		if (comma >= 0)
			s = s.substring(comma + 1).trim();
		// With yy, a four-digit year is taken as written. Z also accepts a zone name such as GMT.
		// A fresh formatter per pattern avoids sharing a SimpleDateFormat, which is not
		// thread-safe.
		for (String pattern : new String[] { "d MMM yy HH:mm:ss Z", "d MMM yy HH:mm Z" }) {
			Date d = new SimpleDateFormat(pattern, Locale.US).parse(s, new ParsePosition(0));
			if (d != null)
				return d;
		}
		return null;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getLink() {
		return mLink;
	}

	/** The item's stable identity: the guid, else the link. */
	public String getTheLink() {
		return (mGuid != null && mGuid.length() > 0) ? mGuid : mLink;
	}

	public String getEnclosureUrl() {
		return mEnclosureUrl;
	}

	/** The pubDate text as the feed gives it, or null. */
	public String getPubDate() {
		return mPubDate;
	}

	@Override
	public int compareTo(Item another) {
		// Long.MIN_VALUE puts an undated item first; two undated items compare equal.
		long t1 = (mDate == null ? Long.MIN_VALUE : mDate.getTime());
		long t2 = (another.mDate == null ? Long.MIN_VALUE : another.mDate.getTime());
		return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
	}
}
