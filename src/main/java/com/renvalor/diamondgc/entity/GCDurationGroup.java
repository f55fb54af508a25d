/*
 * Counts events for one histogram bucket whose bounds are fixed when it is built. Callers decide
 * which events fall between start and end and call incrementCount once for each of them.
 */
package com.renvalor.diamondgc.entity;

/**
 * One bucket of the GC duration histogram: the events whose time lies between start and end
 * (seconds, both ends inclusive).
 */
public class GCDurationGroup {

	private float start;
	private float end;
	/**
	 * Starts at 0 and changes only through incrementCount, one step at a time.
	 */
	private int count;

	public GCDurationGroup(float start, float end) {
		this.start = start;
		this.end = end;
	}

	public float getStart() {
		return start;
	}

	public float getEnd() {
		return end;
	}

	public int getCount() {
		return count;
	}

	public void incrementCount() {
		count++;
	}
}
