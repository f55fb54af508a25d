/*
 * Holds count, total, average, minimum and maximum of a set of GC times, together with the times
 * themselves. Nothing here computes the figures: each setter stores its value alone, so the caller
 * must keep them consistent with gcTimes.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Count, total, average, minimum and maximum of a set of GC times (seconds), with the times
 * themselves.
 */
public class GCTimeStats {

	private int count;
	private float totalTime;
	private float avgTime;
	private float minTime;
	private float maxTime;
	/**
	 * Starts as an empty list, so reads need no null check unless setGcTimes is given null.
	 */
	private List<Float> gcTimes = new ArrayList<Float>();

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public float getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(float totalTime) {
		this.totalTime = totalTime;
	}

	public float getAvgTime() {
		return avgTime;
	}

	public void setAvgTime(float avgTime) {
		this.avgTime = avgTime;
	}

	public float getMinTime() {
		return minTime;
	}

	public void setMinTime(float minTime) {
		this.minTime = minTime;
	}

	public float getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(float maxTime) {
		this.maxTime = maxTime;
	}

	public List<Float> getGcTimes() {
		return gcTimes;
	}

	public void setGcTimes(List<Float> gcTimes) {
		this.gcTimes = gcTimes;
	}
}
