package com.renvalor.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test hooks. Tests put values into the map under the keys below (and clear it afterwards); in
 * production the map stays empty, so every hook is off.
 */
public class TContext {

	/** Boolean.TRUE: running under a test (synchronous work, no outside calls). */
	public static final String TEST = "test";
	/** Boolean.TRUE: delay the asynchronous heap dump analysis. */
	public static final String SLEEP = "sleep";
	/** Boolean.TRUE: act as if the remote host could not be reached. */
	public static final String NETWORK_ERROR = "networkError";
	/** Integer: the upload count to use instead of the database's. */
	public static final String FILE_UPLOAD_COUNT = "fileUploadcount";
	/** String: keep the report URL in the session instead of forwarding. */
	public static final String STORAGE_PATH = "storagePath";

	private static final Map<String, Object> s_context = new ConcurrentHashMap<>();

	/**
	 * @return the hook map shared by all threads.
	 */
	public static Map<String, Object> getTContext() {
		return s_context;
	}

	public static boolean isTest() {
		return Boolean.TRUE.equals(s_context.get(TEST));
	}

	public static boolean isSleep() {
		return Boolean.TRUE.equals(s_context.get(SLEEP));
	}

	public static boolean isNetworkError() {
		return Boolean.TRUE.equals(s_context.get(NETWORK_ERROR));
	}

	/**
	 * @return true when an Integer upload count is set under "fileUploadcount".
	 */
	public static boolean isUsageCount() {
		return s_context.get(FILE_UPLOAD_COUNT) instanceof Integer;
	}

	/**
	 * @return the storage path set by a test, or null.
	 */
	public static String storagePath() {
		Object path = s_context.get(STORAGE_PATH);
		return path == null ? null : path.toString();
	}
}
