/*
 * A search failure whose toString() is just its message, so it can be shown directly.
 */
package com.sybeNor.search;

public class SearchException extends Exception {
	private static final long serialVersionUID = 1L;

	public SearchException(String message) {
		super(message);
	}

	/** Shown to the user as it is. */
	@Override
	public String toString() {
		return getMessage();
	}
}
