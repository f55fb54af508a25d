/*
 * Holds the running statistics for one GC event subtype: a count, summed and per-event durations,
 * min and max, and the summed millisecond gaps between consecutive timestamps. Callers feed events
 * through incrementCount, addGCTime and addGCInterval. They compare samples against the raw min
 * and max before setting new extremes, and store the average and interval values through setters.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSubTypeStats {
	private static final Logger s_logger = LogManager.getLogger(GCSubTypeStats.class);
	private GCEventSubType gcEventSubType;
	private int count;
	private float totalTime;
	private float avgTime;
	/**
	 * minTime starts at +infinity, so the first real value always wins a comparison; the getter
	 * reports it as 0. maxTime starts at 0.
	 */
	private float minTime = Float.POSITIVE_INFINITY;
	private float maxTime;
	private long interval;
	private List<Float> gcTimes = new ArrayList<Float>();
	
	private long totalGCInterval;
	private long validGCIntervalCount;
	private Calendar prevGCWhen;

	/**
	 * The no-argument constructor leaves gcEventSubType null until setGcEventSubType is called.
	 */
	public GCSubTypeStats() {
	}
	public GCSubTypeStats(GCEventSubType gcEventSubType) {
		this.gcEventSubType = gcEventSubType;
	}

	public float getMinTime() {
		if(minTime == Float.POSITIVE_INFINITY)
			return 0;
		
		return minTime;
	}
	public void setMinTime(float minTime) {
		this.minTime = minTime;
	}
	/**
	 * Since maxTime starts at 0, this returns 0 before any sample either way; the infinity check
	 * only matters if a caller sets -infinity.
	 */
	public float getMaxTime() {
		if(maxTime == Float.NEGATIVE_INFINITY)
			return 0;
		return maxTime;
	}

	/**
	 * The first non-null timestamp seeds prevGCWhen; each later one adds its gap in ms and raises
	 * the count, e.g. 2000 then 2500 gives a total of 500 and a count of 1. Exceptions are logged,
	 * not thrown.
	 */
	public void addGCInterval(Calendar newWhen) {
		try {
			if(newWhen == null) return;
			if(prevGCWhen == null) {
				prevGCWhen = newWhen;
				return;
			}

			long interval = newWhen.getTimeInMillis() - prevGCWhen.getTimeInMillis();
			totalGCInterval += interval;
			prevGCWhen = newWhen;
			validGCIntervalCount++;
		} catch (Exception e) {
			s_logger.error("Failed to addGCInterval: " + newWhen + ", because: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	public void setMaxTime(float maxTime) {
		this.maxTime = maxTime;
	}
	
	public float getRawMinTime() {
		return minTime;
	}
	
	public float getRawMaxTime() {
		return maxTime;
	}
	
	public void incrementCount() {
		this.count++;
	}

	/**
	 * Adds to the sum and the list only; count, min and max change through separate calls.
	 */
	public void addGCTime(float realTime) {
		totalTime += realTime;
		gcTimes.add(realTime);
	}
	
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
	/**
	 * interval is stored apart from totalGCInterval and validGCIntervalCount, and addGCInterval
	 * never writes it.
	 */
	public long getInterval() {
		return interval;
	}
	public void setInterval(long interval) {
		this.interval = interval;
	}
	public List<Float> getGcTimes() {
		return gcTimes;
	}
	public void setGcTimes(List<Float> gcTimes) {
		this.gcTimes = gcTimes;
	}

	public void setTotalGCInterval(long totalGCInterval) {
		this.totalGCInterval = totalGCInterval;
	}

	public void setValidGCIntervalCount(long validGCIntervalCount) {
		this.validGCIntervalCount = validGCIntervalCount;
	}

	public long getTotalGCInterval() {
		return totalGCInterval;
	}
	
	public long getValidGCIntervalCount() {
		return validGCIntervalCount;
	}

	public GCEventSubType getGcEventSubType() {
		return gcEventSubType;
	}
	public void setGcEventSubType(GCEventSubType gcEventSubType) {
		this.gcEventSubType = gcEventSubType;
	}

}
