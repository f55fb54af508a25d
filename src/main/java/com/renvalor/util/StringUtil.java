package com.renvalor.util;

/**
 * Small null-safe string checks.
 */
public class StringUtil {

	private static final String ELLIPSIS = "...";

	/**
	 * @return true when the text is neither null nor blank.
	 */
	public static boolean isValid(String text) {
		return text != null && !text.trim().isEmpty();
	}

	/**
	 * @return true when the line is null or holds only white space.
	 */
	public static boolean isEmptyLine(String line) {
		return !isValid(line);
	}

	/**
	 * @return true when both are null or both hold the same text.
	 */
	public static boolean isEquals(String one, String another) {
		return one == null ? another == null : one.equals(another);
	}

	/**
	 * @return the text cut to at most maxLength characters, ending with "..." when it was cut.
	 */
	public static String trim(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, Math.max(0, maxLength - ELLIPSIS.length())) + ELLIPSIS;
	}
}
