/*
 * Adds the HTML escaping and short stack views the thread dump report uses to the heap report's
 * Beautician; escapeHtml delegates to Guava's HTML escaper, and shortVersion builds on it.
 */
package com.renvalor.fastthread.reporter;

import com.google.common.html.HtmlEscapers;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

/**
 * The heap report's Beautician, with the thread dump report's own prettifier added.
 */
public class Beautician extends com.renvalor.heaphero.reporter.Beautician {

	/** How many stack lines the short version shows. */
	public static final int SHORT_VERSION_LINES = 5;

	/**
	 * The first SHORT_VERSION_LINES lines of the stack trace, HTML-escaped, one per line
	 * ("&lt;br/&gt;" between them), with "..." when lines were left out. Empty for no stack.
	 */
	public static String shortVersion(StackTrace stackTrace) {
		try {
			if (stackTrace == null || stackTrace.getStackLines() == null) {
				return EMPTY_STRING;
			}
			List<String> lines = stackTrace.getStackLines();
			StringBuilder builder = new StringBuilder();
			int count = Math.min(SHORT_VERSION_LINES, lines.size());
			for (int i = 0; i < count; i++) {
				if (i > 0) {
					builder.append("<br/>");
				}
				builder.append(escapeHtml(lines.get(i)));
			}
			if (lines.size() > count) {
				builder.append("<br/>...");
			}
			return builder.toString();
		} catch (Exception e) {
			// s_logger and EMPTY_STRING are not declared in this class, so they come from the
			// superclass.
			s_logger.error("Failed to build shortVersion: " + ExceptionUtil.getDetails(e));
			return EMPTY_STRING;
		}
	}

	/**
	 * Escapes the five HTML-special characters; null gives "".
	 */
	public static String escapeHtml(String text) {
		return text == null ? EMPTY_STRING : HtmlEscapers.htmlEscaper().escape(text);
	}
}
