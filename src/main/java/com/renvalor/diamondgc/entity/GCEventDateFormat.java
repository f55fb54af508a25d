/*
 * Marks an event time as ABSOLUTE or RELATIVE; GCEvent.isWhenAbsolute checks for ABSOLUTE.
 */
package com.renvalor.diamondgc.entity;

public enum GCEventDateFormat {
	ABSOLUTE,
	RELATIVE;
}
