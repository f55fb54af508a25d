/*
 * Wraps a list of consecutive GC runs with one flag; the list is stored as passed, so later
 * changes the caller makes to it show through.
 */
package com.renvalor.diamondgc.entity;

import java.util.List;

public class ConsecutiveFullGCStats 
{
	private List<ConsecutiveGCEvent> consecutiveGCEvents;	
	/**
	 * Defaults to false for the one-argument constructor; only the two-argument constructor or
	 * setIsProblemAtEnd can set it true.
	 */
	private boolean isProblemAtEnd = Boolean.FALSE;
	
	public ConsecutiveFullGCStats(List<ConsecutiveGCEvent> consecutiveGCEvents) {
		this.consecutiveGCEvents = consecutiveGCEvents;
	}

	public ConsecutiveFullGCStats(List<ConsecutiveGCEvent> consecutiveGCEvents, boolean isProblemAtEnd) {
		this.consecutiveGCEvents = consecutiveGCEvents;
		this.isProblemAtEnd = isProblemAtEnd;
	}
	
	public List<ConsecutiveGCEvent> getConsecutiveGCEvents() {
		return consecutiveGCEvents;
	}

	public void setConsecutiveGCEvents(List<ConsecutiveGCEvent> consecutiveGCEvents) {
		this.consecutiveGCEvents = consecutiveGCEvents;
	}

	public boolean isProblemAtEnd() {
		return isProblemAtEnd;
	}

	public void setIsProblemAtEnd(boolean isProblemAtEnd) {
		this.isProblemAtEnd = isProblemAtEnd;
	}
	
}
