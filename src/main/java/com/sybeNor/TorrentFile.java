/*
 * Holds one file entry with a fixed name, path and size. updateValues refreshes its downloaded
 * bytes and priority from the engine's numbers.
 */
package com.sybeNor;

/** One file of the torrent shown in the details view. */
public class TorrentFile {
	private String mKey;
	private String mName;
	private String mFullPath;
	private long mTotalSize;
	private long mDownloaded;
	private Priority mPriority;

	/** key is the file index in the torrent, as a string; path is not kept (callers pass the full path). */
	public TorrentFile(String key, String name, String fullPath, String path, long totalSize, long downloaded, Priority priority) {
		mKey = key;
		mName = name;
		mFullPath = fullPath;
		mTotalSize = totalSize;
		mDownloaded = downloaded;
		mPriority = priority;
	}

	public String getKey() {
		return mKey;
	}

	public String getName() {
		return mName;
	}

	public String getFullPath() {
		return mFullPath;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	/** Downloaded fraction 0..1. */
	public float getPartDone() {
		// e.g. 1,572,864 of 3,145,728 bytes gives 0.5; a zero size gives 0 instead of dividing by
		// zero.
		return mTotalSize > 0 ? (float) mDownloaded / mTotalSize : 0;
	}

	public Priority getPriority() {
		return mPriority;
	}

	public void updatePriority(Priority priority) {
		mPriority = priority;
	}

	public void updateValues(long downloaded, int priorityCode) {
		mDownloaded = downloaded;
		// The raw engine code is folded to a level, e.g. 3 becomes Low.
		mPriority = Priority.getPriority(priorityCode);
	}

	/** e.g. "1.5MB/3.0MB". */
	public String getDownloadedAndTotalSizeText() {
		return MyUtils.fileSizeToString(mDownloaded) + "/" + MyUtils.fileSizeToString(mTotalSize);
	}

	/** e.g. "50%". */
	public String getProgressText() {
		// Truncated, so 0.996 shows as 99%.
		return (int) (getPartDone() * 100) + "%";
	}
}
