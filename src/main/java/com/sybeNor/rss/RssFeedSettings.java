/*
 * A plain mutable record with no logic. The constructor takes every stored value, and each setter
 * changes only its own field, so saving is left to the caller. mCurrentStatus is not stored and
 * starts at 0 on every new instance.
 */
package com.sybeNor.rss;

/**
 * One feed of the rss_settings table. The key is the row id as a string, "" while the feed is
 * not stored yet. lastNew is the link (Item.getTheLink()) of the newest item marked read,
 * preSaveNews the newest link at the last fetch, newCount the items newer than lastNew, and
 * lastTime the last check as "MM-dd HH:mm:ss".
 */
public class RssFeedSettings {
	private String mKey;
	private String mName;
	private String mUrl;
	private boolean mIsSelected;
	private int mAutoDownload;
	private String mLastNew;
	private String mLastTime;
	private int mDownloaded;
	private int mTotal;
	private int mNewCount;
	private String mPreSaveNews;
	// 0 until the items are loaded in this session
	private int mCurrentStatus = 0;

	/**
	 * The arguments are positional and several neighbours share a type: swapping lastNew and
	 * lastTime, for example, still compiles, so keep this order at every call.
	 */
	public RssFeedSettings(String key, String name, String url, boolean isSelected, int autoDownload, String lastNew,
			String lastTime, int downloaded, int total, int newCount, String preSaveNews) {
		mKey = key;
		mName = name;
		mUrl = url;
		mIsSelected = isSelected;
		mAutoDownload = autoDownload;
		mLastNew = lastNew;
		mLastTime = lastTime;
		mDownloaded = downloaded;
		mTotal = total;
		mNewCount = newCount;
		mPreSaveNews = preSaveNews;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/** greater than 0: new items are queued for download by the periodic check */
	public int autoDownload() {
		return mAutoDownload;
	}

	public void setAutoDownload(int autoDownload) {
		mAutoDownload = autoDownload;
	}

	public String getLastNew() {
		return mLastNew;
	}

	public void setLastNew(String lastNew) {
		mLastNew = lastNew;
	}

	public String getLastTime() {
		return mLastTime;
	}

	public void setLastTime(String lastTime) {
		mLastTime = lastTime;
	}

	public int getDownloaded() {
		return mDownloaded;
	}

	public int getTotal() {
		return mTotal;
	}

	public void setTotal(int total) {
		mTotal = total;
	}

	public int getNewCount() {
		return mNewCount;
	}

	/**
	 * Stored as given; nothing here keeps it within the total.
	 */
	public void setNewCount(int newCount) {
		mNewCount = newCount;
	}

	public String getPreSaveNews() {
		return mPreSaveNews;
	}

	public void setPreSaveNews(String preSaveNews) {
		mPreSaveNews = preSaveNews;
	}

	/** 1 loading, 2 loaded, 3 failed. */
	public int getCurrentStatus() {
		return mCurrentStatus;
	}

	/**
	 * Rows read this only when rebound: 1 shows the spinner beside the counts, and 3 shows the
	 * error text instead of them.
	 */
	public void setCurrentStatus(int status) {
		mCurrentStatus = status;
	}
}
