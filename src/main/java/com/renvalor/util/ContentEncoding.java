/*
 * Lists the compressed upload formats and renders them as lower-case extensions, comma-separated,
 * in declaration order.
 */
package com.renvalor.util;

/**
 * The compressed formats an upload may come in.
 */
public enum ContentEncoding {
	ZIP, GZ;

	/**
	 * @return the extensions, e.g. "zip, gz".
	 */
	public static String getSupportedEncodings() {
		StringBuilder text = new StringBuilder();
		for (ContentEncoding encoding : values()) {
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(encoding.toString().toLowerCase());
		}
		return text.toString();
	}
}
