/*
 * Holds the fixed titles of user-facing error pages, each constant carrying its display text.
 */
package com.renvalor.util;

/**
 * Titles of the error page, sent before "_@_" in a user error message.
 */
public enum ErrorTitle {
	LIMIT_EXCEEDED("Limit Exceeded");

	private final String title;

	ErrorTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the title shown to the user.
	 */
	public String title() {
		return title;
	}
}
