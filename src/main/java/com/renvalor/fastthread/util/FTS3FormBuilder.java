/*
 * Holds the delimiter that separates several uploaded dump paths within one line.
 */
package com.renvalor.fastthread.util;

/**
 * Thread dump uploads: several dumps uploaded together are named in one line, their paths joined
 * by FILE_NAME_DELIMITER (see ShareURLUtil.convertTo1LineFilePath).
 */
public class FTS3FormBuilder {

	public static final String FILE_NAME_DELIMITER = ";;";
}
