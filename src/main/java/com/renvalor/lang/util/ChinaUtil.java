/*
 * Reads the flag afresh on every call; Boolean.getBoolean is true only when the property equals
 * "true", ignoring case.
 */
package com.renvalor.lang.util;

/**
 * Tells whether this deployment is the Chinese site. Set by -Dchinese=true; off by default.
 */
public class ChinaUtil {

	private static final String CHINESE_PROPERTY = "chinese";

	/**
	 * @return true when the program runs as the Chinese site.
	 */
	public static boolean isChinese() {
		return Boolean.getBoolean(CHINESE_PROPERTY);
	}
}
