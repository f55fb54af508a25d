/*
 * Pairs a GCEventCalendar with a GCTime. The fields are protected, so subclasses and same-package
 * classes read them directly, and either may stay null depending on which constructor is used.
 */
package com.renvalor.diamondgc.entity;

public class SimpleEvent {
	
	protected GCEventCalendar gcEventWhen;
	protected GCTime gcTime;
	
	public SimpleEvent() {
	}
	
	public SimpleEvent(GCTime gcTime) {
		this.gcTime = gcTime;
	}
	
	public SimpleEvent(GCEventCalendar gcEventWhen, GCTime gcTime) {
		this.gcEventWhen = gcEventWhen;
		this.gcTime = gcTime;
	}

	public GCEventCalendar getGcEventWhen() {
		return gcEventWhen;
	}

	public void setGcEventWhen(GCEventCalendar gcEventWhen) {
		this.gcEventWhen = gcEventWhen;
	}

	public GCTime getGCTime() {
		return gcTime;
	}

	public void setGCTime(GCTime gcTime) {
		this.gcTime = gcTime;
	}

}
