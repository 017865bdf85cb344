/*
 * Converts engine state codes to row statuses, orders the statuses for sorting and picks the
 * status text shown in a row.
 */
package com.sybeNor;

/**
 * Status of a row in the torrent lists. The declaration order is the default Status sort order
 * (active transfers first, finished ones last); compareStatusCodeTo follows it.
 */
public enum TorrentStatus {
	Downloading, Metadata, Checking, Waiting, Paused, Seeding, Finished, Unknown;

	/**
	 * Maps an engine/service state code; never null. 0 queued, 1/6/7 checking, allocating or
	 * checking resume data, 2 downloading metadata, 3 downloading, 4 finished, 5 seeding, 8 paused.
	 */
	public static TorrentStatus mapLibTorrentCode(int code) {
		switch (code) {
		case 0: return Waiting;
		case 1: case 6: case 7: return Checking;
		case 2: return Metadata;
		case 3: return Downloading;
		case 4: return Finished;
		case 5: return Seeding;
		case 8: return Paused;
		default: return Unknown;
		}
	}

	/**
	 * Positive when this status comes before the other one in the order above (TorrentsComparator
	 * negates it for the default order), 0 when equal.
	 */
	public int compareStatusCodeTo(TorrentStatus other) {
		// Ordinals run from Downloading 0 to Unknown 7, so Downloading compared with Finished
		// gives 6 - 0 = 6.
		return other.ordinal() - ordinal();
	}

	/** The string shown for this status in a row; http rows have their own downloading/done texts. */
	public int getTextId(boolean http) {
		// Metadata shows the waiting-to-download text. Unknown, or anything else, falls through to
		// the unknown text.
		switch (this) {
		case Downloading: return http ? R.string.status_http_downloading : R.string.downloading_torrent;
		case Metadata: return R.string.status_waitingtodl;
		case Checking: return R.string.status_checking;
		case Waiting: return R.string.status_waiting;
		case Paused: return R.string.status_paused;
		case Seeding: return R.string.seeding;
		case Finished: return http ? R.string.status_http_downloaded : R.string.status_torrent_downloaded;
		default: return R.string.status_unknown;
		}
	}
}
