/*
 * Converts between Priority levels and the engine's numeric file priorities: getCode goes one way
 * and getPriority the other.
 */
package com.sybeNor;

/**
 * Download priority of one file of a torrent. The codes go to the engine unchanged: 0 skips the
 * file, and 1 (what the file selection sends for a chosen file) downloads it.
 */
public enum Priority {
	/**
	 * Codes 2, 3, 5 and 6 have no level of their own; getPriority folds them down to the level
	 * below.
	 */
	Off(0), Low(1), Normal(4), High(7);

	private final int mCode;

	Priority(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/** Never null: 0 is Off, other codes take the nearest level at or below them (2..3 Low, 5..6 Normal, 7+ High). */
	public static Priority getPriority(int code) {
		if (code >= High.mCode) {
			return High;
		}
		if (code >= Normal.mCode) {
			return Normal;
		}
		if (code >= Low.mCode) {
			return Low;
		}
		return Off;
	}
}
