/*
 * Describes one run of back-to-back GC events: its first event, the events themselves and a count.
 */
package com.renvalor.diamondgc.entity;

import java.util.List;

public class ConsecutiveGCEvent 
{
	private GCEvent startEvent;
	/**
	 * Stored as given and never derived from consecutiveFullGCEvents, so nothing keeps the two in
	 * step.
	 */
	private int consecutiveOccuranceCount;
	/**
	 * Has no setter, so the no-argument constructor leaves it null for good; only the
	 * three-argument constructor fills it.
	 */
	private List<GCEvent> consecutiveFullGCEvents;
	
	public ConsecutiveGCEvent() { }
	
	public ConsecutiveGCEvent(GCEvent startEvent, List<GCEvent> consecutiveFullGCEvents, int consecutiveOccuranceCount) {
		this.startEvent = startEvent;
		this.consecutiveFullGCEvents = consecutiveFullGCEvents;
		this.consecutiveOccuranceCount = consecutiveOccuranceCount;
	}

	public GCEvent getStartEvent() {
		return startEvent;
	}
	public void setStartEvent(GCEvent startEvent) {
		this.startEvent = startEvent;
	}
	public int getConsecutiveOccuranceCount() {
		return consecutiveOccuranceCount;
	}
	public void setConsecutiveOccuranceCount(int consecutiveOccuranceCount) {
		this.consecutiveOccuranceCount = consecutiveOccuranceCount;
	}
	public List<GCEvent> getConsecutiveFullGCEvents() {
		return consecutiveFullGCEvents;
	}
}
