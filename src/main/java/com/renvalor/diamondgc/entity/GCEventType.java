/*
 * Coarse three-way classification of a collection event: young, full or anything else.
 */
package com.renvalor.diamondgc.entity;

public enum GCEventType {
	
	YOUNG,
	FULL,
	OTHER;

}
