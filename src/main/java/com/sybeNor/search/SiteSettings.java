/*
 * An immutable pair of key and display name: SearchFactory picks the adapter by the key, and
 * SiteAdapter puts the name into error messages.
 */
package com.sybeNor.search;

/** A search site: its key (a value of R.array.pref_search_engine_values) and the name shown for it. */
public class SiteSettings {
	private String mKey;
	private String mName;

	public SiteSettings(String key, String name) {
		mKey = key;
		mName = name;
	}

	public String getKey() {
		return mKey;
	}

	public String getName() {
		return mName;
	}
}
