package com.renvalor.util;

/**
 * The plain file types an upload may hold.
 */
public enum SupportedFileType {
	TXT, LOG, OUT, JSON, HPROF, BIN, PHD;

	/**
	 * @return the extensions, each followed by ", " because callers append
	 *         ContentEncoding.getSupportedEncodings() right after, e.g. "txt, log, ..., phd, ".
	 */
	public static String getSupportedEncodings() {
		StringBuilder text = new StringBuilder();
		for (SupportedFileType type : values()) {
			text.append(type.toString().toLowerCase()).append(", ");
		}
		return text.toString();
	}
}
