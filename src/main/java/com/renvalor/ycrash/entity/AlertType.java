/*
 * Two alert severities, SEVERE and WARNING, with no further data.
 */
package com.renvalor.ycrash.entity;

public enum AlertType {
	SEVERE, WARNING
}
