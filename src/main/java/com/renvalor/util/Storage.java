/*
 * Declares the single storage target, local disk, for upload forms.
 */
package com.renvalor.util;

/**
 * Where an upload form sends its file; kept in the session under "storage".
 */
public enum Storage {
	LOCAL_DISK
}
