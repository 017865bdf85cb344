/*
 * Links each sort key to the numeric code saved in preferences.
 */
package com.sybeNor;

/**
 * Sort keys of the torrent lists. The code is saved as "pref_sort_type_key" (default 2, Status).
 */
public enum TorrentsSortBy {
	Alphanumeric(0), TotalSize(1), Status(2), DownloadSpeed(3), PartDone(4), Ratio(5), DateDone(6), DateAdded(7);

	private final int mCode;

	TorrentsSortBy(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** Never null: an unknown code gives Status. */
	public static TorrentsSortBy getStatus(int code) {
		// Linear search over the keys, e.g. code 9 matches nothing and gives Status.
		for (TorrentsSortBy s : values()) {
			if (s.mCode == code) {
				return s;
			}
		}
		return Status;
	}
}
