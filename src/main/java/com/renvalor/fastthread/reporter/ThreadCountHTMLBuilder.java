package com.renvalor.fastthread.reporter;

/**
 * Pieces of the thread count comparison of several dumps.
 */
public class ThreadCountHTMLBuilder {

	/**
	 * Opens the thread group comparison table and its header row with the first column; the
	 * caller adds a "Dump N" header cell per dump, closes the row and, after the rows, the table.
	 */
	public static final String THREAD_STATE_HTML = "<table class=\"table\"><tr><th>Thread Group</th>";
}
