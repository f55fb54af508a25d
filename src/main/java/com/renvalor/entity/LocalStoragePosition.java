package com.renvalor.entity;

/**
 * What happens to a local file once a heap dump is analysed: kept (SAVE) or removed (DELETE).
 */
public enum LocalStoragePosition {
	/**
	 * A two-value choice with no data; callers branch on the constant.
	 */
	SAVE,
	DELETE;
}
