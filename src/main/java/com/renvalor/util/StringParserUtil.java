package com.renvalor.util;

/**
 * Substring helpers that cut text at a token. Each returns null when the text is null or the
 * token is absent.
 */
public class StringParserUtil {

	/**
	 * @return the text before the last token, e.g. ("a.b.3", ".", 1) gives "a.b".
	 */
	public static String ploughBeforeLastIndex(String text, String token, int tokenLength) {
		int index = lastIndex(text, token);
		return index < 0 ? null : text.substring(0, index);
	}

	/**
	 * @return the text up to and including the last token, e.g. ("a/b/c", "/", 1) gives "a/b/".
	 */
	public static String ploughTillLastIndex(String text, String token, int tokenLength) {
		int index = lastIndex(text, token);
		return index < 0 ? null : text.substring(0, index + tokenLength);
	}

	/**
	 * @return the text after the last token, e.g. ("a.b.3", ".", 1) gives "3".
	 */
	public static String ploughFromLast(String text, String token, int tokenLength) {
		int index = lastIndex(text, token);
		return index < 0 ? null : text.substring(index + tokenLength);
	}

	/**
	 * @return the text between the first start token and the first end token after it, e.g.
	 *         ("206/22.364ms,", "/", 1, "ms,") gives "22.364"; null when either is absent.
	 */
	public static String ploughStrict(String text, String start, int startLength, String end) {
		if (text == null || start == null || end == null) {
			return null;
		}
		int from = text.indexOf(start);
		if (from < 0) {
			return null;
		}
		from += startLength;
		int to = text.indexOf(end, from);
		return to < 0 ? null : text.substring(from, to);
	}

	private static int lastIndex(String text, String token) {
		if (text == null || token == null) {
			return -1;
		}
		return text.lastIndexOf(token);
	}
}
