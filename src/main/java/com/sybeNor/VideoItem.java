/*
 * Holds the state of one queue entry for the download service: URL and title, a numeric state,
 * sizes, speed, save location and date, torrent file priorities and error details. The size
 * setters raise a dirty flag when a value changes. The caller reads needUpdateProgress2Db and
 * clears it after saving, so only changes are marked for writing. isDownloading, isPaused and
 * downloadFinished just test the videoState codes.
 */
package com.sybeNor;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * One entry of the download queue: an http URL, a local .torrent path or a magnet URI.
 * States: 0 waiting, 3 downloading, 4 completed, 10 error (retry pending), 12 paused, 16 seeding.
 */
public class VideoItem {
	private String mURL;
	private String mTitle;
	/**
	 * Null until setHashId is called.
	 */
	private String mHashId = null;
	/** Read directly by the service and libTorrent; getVideoState() returns this same value. */
	int videoState = 0;
	private int mCustomPreState = 0;
	private long mVideoSize = 0;
	private long mDownloadedSize = 0;
	private int mDownloadSpeed = 0;
	private boolean mIsTorrent = false;
	private boolean mCanResume = false;
	private String mSavedTo = "";
	/**
	 * Null until priorities are given; updateTorrentFilesPriority creates the array when needed.
	 */
	private int[] mFilePriorities = null;
	/**
	 * The creation time, until setSaveDate replaces it.
	 */
	private Date mSaveDate = new Date();
	/**
	 * Set when the size or the downloaded bytes change; only clearUpdateProgress2DbFlag clears it.
	 */
	private boolean mNeedUpdateProgress2Db = false;
	private int mErrorCode = 0;
	private String mErrorMsg = null;

	public VideoItem(String url, String title) {
		mURL = url;
		mTitle = title;
	}

	public String getHashId() {
		return mHashId;
	}

	public void setHashId(String id) {
		mHashId = id;
	}

	public String getURL() {
		return mURL;
	}

	public String getDisplayTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public long getVideoSize() {
		return mVideoSize;
	}

	/** A changed size marks the progress as not yet saved/broadcast. */
	public void setVideoSize(long size) {
		// Setting the same value again leaves the flag as it is, and setDownloadedSize below works
		// the same way.
		if (size != mVideoSize) {
			mNeedUpdateProgress2Db = true;
		}
		mVideoSize = size;
	}

	public long getDownloadedSize() {
		return mDownloadedSize;
	}

	public void setDownloadedSize(long size) {
		if (size != mDownloadedSize) {
			mNeedUpdateProgress2Db = true;
		}
		mDownloadedSize = size;
	}

	/** Downloaded fraction 0..1; 0 while the total size is unknown. */
	public float getProgress() {
		return mVideoSize > 0 ? (float) mDownloadedSize / mVideoSize : 0;
	}

	public int getVideoState() {
		return videoState;
	}

	public void setState(int state) {
		videoState = state;
	}

	public void setCustomPreState(int state) {
		mCustomPreState = state;
	}

	public boolean isTorrent() {
		return mIsTorrent;
	}

	public void setTorrentFlag(boolean torrent) {
		mIsTorrent = torrent;
	}

	/** By state, not by thread: a torrent's worker thread ends once the engine has it. */
	public boolean isDownloading() {
		// Seeding (16) counts as downloading too.
		return videoState == 3 || videoState == 16;
	}

	public boolean isPaused() {
		return videoState == 12;
	}

	public boolean downloadFinished() {
		return videoState == 4;
	}

	public String getVideoFileSavedTo() {
		return mSavedTo;
	}

	public void setVideoFileSavedTo(String path) {
		mSavedTo = path;
	}

	public int[] getTorrentFilePriorities() {
		// Returns the stored array itself, so a caller's changes show here.
		return mFilePriorities;
	}

	public void setTorrentFilesPriorites(int[] priorities) {
		mFilePriorities = priorities;
	}

	/** Grows a missing or short array to hold index; the new slots get priority 1. */
	public void updateTorrentFilesPriority(int index, int priority) {
		if (index < 0) {
			// A negative index is ignored.
			return;
		}
		if (mFilePriorities == null || mFilePriorities.length <= index) {
			int oldLen = mFilePriorities == null ? 0 : mFilePriorities.length;
			// e.g. [0, 1] with index 4 and priority 7 becomes [0, 1, 1, 1, 7].
			int[] grown = new int[index + 1];
			Arrays.fill(grown, 1);
			if (mFilePriorities != null) {
				System.arraycopy(mFilePriorities, 0, grown, 0, oldLen);
			}
			mFilePriorities = grown;
		}
		mFilePriorities[index] = priority;
	}

	/** The http server accepts ranges, so the download can resume. */
	public boolean canResumable() {
		return mCanResume;
	}

	public void setCanDownloadResume(boolean canResume) {
		mCanResume = canResume;
	}

	/** The same flag as canResumable(): both write the "CanResume" marker of the DB. */
	public boolean isRenameable() {
		return mCanResume;
	}

	public void setSaveDate(Date date) {
		mSaveDate = date;
	}

	public String getSaveDateString() {
		// Uses the same "MM-dd HH:mm:ss" pattern that Torrent.updateValuesOnFinished parses, so
		// the two must change together.
		return new SimpleDateFormat("MM-dd HH:mm:ss").format(mSaveDate);
	}

	public boolean needUpdateProgress2Db() {
		return mNeedUpdateProgress2Db;
	}

	public void clearUpdateProgress2DbFlag() {
		mNeedUpdateProgress2Db = false;
	}

	public int getDownloadSpeed() {
		return mDownloadSpeed;
	}

	public void setDownloadSpeed(int speed) {
		mDownloadSpeed = speed;
	}

	/**
	 * Stores the details only; the state is left as it is.
	 */
	public void setErrorCode(int code, String msg) {
		mErrorCode = code;
		mErrorMsg = msg;
	}

	/** Marks the item as failed (state 10). */
	public void setAsError(String msg) {
		// A null message keeps the previous one.
		if (msg != null) {
			mErrorMsg = msg;
		}
		videoState = 10;
	}
}
