/*
 * Holds the items RssParser finds; the parser adds them straight to the live list that getItems()
 * returns.
 */
package com.sybeNor.ifies;

import java.util.ArrayList;
import java.util.List;

/** The &lt;channel&gt; of an RSS 2.0 feed; only its items are kept. */
public class Channel {
	private List<Item> mItems = new ArrayList<Item>();

	/** Mutable, in document order. */
	public List<Item> getItems() {
		return mItems;
	}
}
