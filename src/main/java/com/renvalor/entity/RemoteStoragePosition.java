package com.renvalor.entity;

/**
 * Whether a file of a heap dump analysis goes to remote storage (UPLOAD) or not (NO_UPLOAD).
 */
public enum RemoteStoragePosition {
	/**
	 * A two-value choice with no data; callers branch on the constant.
	 */
	UPLOAD,
	NO_UPLOAD;
}
