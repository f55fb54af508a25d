/*
 * Accumulates garbage-collection statistics for one log in three groups: all collections, young
 * collections and full collections. It also keeps totals of reclaimed size and of the time between
 * events. Callers feed it event by event: the increment and addTimeSpent methods grow counts,
 * summed times and per-event time lists, and the add...Interval methods turn successive timestamps
 * into summed gaps. The min and max fields start at infinite sentinels, and callers replace them
 * through setters after comparing against the raw getters. Averages, threshold counts, duration
 * groups, long pauses and the pause and concurrent sub-stats are only stored here through setters.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCStats {
	private static final Logger s_logger = LogManager.getLogger(GCSubTypeStats.class);

	private float gcCumulativeTime;
	private float gcAvgTime;
	private List<Float> gcTimes = new ArrayList<Float>();
	/**
	 * Min fields start at +infinity and max fields at -infinity so the first real sample always
	 * beats them in a comparison; the public getters map an untouched sentinel to 0, while the
	 * getRaw methods return it as is.
	 */
	private float gcMinTime = Float.POSITIVE_INFINITY;
	private float gcMaxTime = Float.NEGATIVE_INFINITY;
	private float gcAvgIterval;
	private int gcCount;

	private float fullGCCumulativeTime;
	private float fullGCAvgTime;
	private List<Float> fullGCTimes = new ArrayList<Float>();
	private float fullGCMinTime = Float.POSITIVE_INFINITY;
	private float fullGCMaxTime = Float.NEGATIVE_INFINITY;
	private int fullGCCount;
	private int fullGCsExceededThershold;

	private float youngGCCumulativeTime;
	private float youngGCAvgTime;
	private List<Float> youngGCTimes = new ArrayList<Float>();
	private float youngGCMinTime = Float.POSITIVE_INFINITY;
	private float youngGCMaxTime = Float.NEGATIVE_INFINITY;
	/**
	 * Cache for getYoungGCMaxTime80Percent; +infinity means it has not been computed yet.
	 */
	private float youngGCMaxTime80Percent = Float.POSITIVE_INFINITY;
	private int youngGCCount;
	private int youngGCsExceededThershold;

	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;

	private boolean isPauseGCDurationGraph;
	private boolean isPauseGCDurationSummary;
	private List<GCDurationGroup> gcDurationGroups;

	private List<GCEvent> longPauses;

	private long totalReclaimedSize;

	private long youngGCReclaimedSize;
	private long fullGCReclaimedSize;

	/**
	 * Sums of millisecond gaps between consecutive timestamps, one per category; each pairs with a
	 * valid count below that counts gaps rather than events, so n events give n-1.
	 */
	private long totalGCInterval;
	private long totalYoungGCInterval;
	private long totalSTWInterval;
	private long totalFullGCInterval;

	private long validGCIntervalCount;
	private long validYoungGCIntervalCount;
	private long validSTWIntervalCount;
	private long validFullGCIntervalCount;

	/**
	 * Last timestamp seen per category; the first non-null timestamp only seeds this field, so
	 * each category's interval method must be fed events in time order on one instance.
	 */
	private Calendar prevGCWhen;
	private Calendar prevYoungGCWhen;
	private Calendar prevSTWWhen;
	private Calendar prevFullGCWhen;
	
	
	/**
	 * Adds the gap from the previous timestamp to newWhen. Example: calls at 1000, 4000 and 6000
	 * ms leave totalGCInterval 5000 and validGCIntervalCount 2, an average of 2500 ms. A null
	 * timestamp is ignored and does not break the chain; any exception is logged and swallowed.
	 */
	public void addGCInterval(Calendar newWhen) {
		try {
			if(newWhen == null) return;
			if(prevGCWhen == null) {
				prevGCWhen = newWhen;
				return;
			}

			// There is no order check, so an earlier newWhen yields a negative gap that is still
			// added to the total.
			long interval = newWhen.getTimeInMillis() - prevGCWhen.getTimeInMillis();
			
			totalGCInterval += interval;
			prevGCWhen = newWhen;
			validGCIntervalCount++;
		} catch (Exception e) {
			s_logger.error("Failed to addGCInterval: " + newWhen + ", because: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Same gap accumulation as addGCInterval, for young collections only; here the count is raised
	 * before the gap is added.
	 */
	public void addYoungGCInterval(Calendar newWhen) {
		try {
			if(newWhen == null) return;
			if(prevYoungGCWhen == null) {
				prevYoungGCWhen = newWhen;
				return;
			}
			validYoungGCIntervalCount++;
			long interval = newWhen.getTimeInMillis() - prevYoungGCWhen.getTimeInMillis();
			totalYoungGCInterval += interval;
			prevYoungGCWhen = newWhen;
		} catch (Exception e) {
			s_logger.error("Failed to addYoungGCInterval: " + newWhen + ", because: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Same gap accumulation for stop-the-world events, kept in a chain separate from the other
	 * categories.
	 */
	public void addSTWInterval(Calendar newWhen) {
		try {
			if(newWhen == null) return;
			if(prevSTWWhen == null) {
				prevSTWWhen = newWhen;
				return;
			}
			validSTWIntervalCount++;
			long interval = newWhen.getTimeInMillis() - prevSTWWhen.getTimeInMillis();
			totalSTWInterval += interval;
			prevSTWWhen = newWhen;
		}catch (Exception e) {
			s_logger.error("Failed to addSTWInterval: " + newWhen + ", because: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Same gap accumulation for full collections only.
	 */
	public void addFullGCInterval(Calendar newWhen) {
		try {
			if(newWhen == null) return;
			if(prevFullGCWhen == null) {
				prevFullGCWhen = newWhen;
				return;
			}
			validFullGCIntervalCount++;
			long interval = newWhen.getTimeInMillis() - prevFullGCWhen.getTimeInMillis();
			totalFullGCInterval += interval;
			prevFullGCWhen = newWhen;
		}catch (Exception e) {
			s_logger.error("Failed to addFullGCInterval: " + newWhen + ", because: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	public void incrementGCCount() {
		gcCount++;
	}
	
	/**
	 * Records one duration in both the running sum and the per-event list; gcCount, min and max
	 * are not touched and must be updated by separate calls.
	 */
	public void addTimeSpentInGC(float realTime) {
		gcCumulativeTime += realTime;
		gcTimes.add(realTime);
	}

	// 80% of the young GC max time, computed once and cached
	public float getYoungGCMaxTime80Percent() {
		// The cache is only filled from a finite max, so a later setYoungGCMaxTime has no effect
		// on this value once it has been computed.
		if(youngGCMaxTime80Percent != Float.POSITIVE_INFINITY) {
			return youngGCMaxTime80Percent;
		}
		// With no young max recorded the result is +infinity and nothing is cached, so the next
		// call tries again. Example: a max of 250 gives 200.0, which is then kept.
		if (youngGCMaxTime == Float.NEGATIVE_INFINITY) {
			return Float.POSITIVE_INFINITY;
		}
		youngGCMaxTime80Percent = youngGCMaxTime * 0.8F;
		return youngGCMaxTime80Percent;
	}
	
	public void incrementYoungGCCount() {
		youngGCCount++;
	}
	
	public void addTimeSpentInYoungGC(float realTime) {
		youngGCCumulativeTime += realTime;
		youngGCTimes.add(realTime);
	}

	public void incrementFullGCCount() {
		fullGCCount++;
	}

	public void addTimeSpentInFullGC(float realTime) {
		fullGCCumulativeTime += realTime;
		fullGCTimes.add(realTime);
	}

	public float getGcCumulativeTime() {
		return gcCumulativeTime;
	}

	public void setGcCumulativeTime(float gcCumulativeTime) {
		this.gcCumulativeTime = gcCumulativeTime;
	}

	public float getGcAvgTime() {
		return gcAvgTime;
	}

	public void setGcAvgTime(float gcAvgTime) {
		this.gcAvgTime = gcAvgTime;
	}

	public float getGcAvgIterval() {
		return gcAvgIterval;
	}

	public void setGcAvgIterval(float gcAvgIterval) {
		this.gcAvgIterval = gcAvgIterval;
	}

	/**
	 * Example: with gcCount 0, five young and two full collections, the call stores and returns 7;
	 * the sum is written back, so later young or full increments are not reflected unless
	 * incrementGCCount or setGcCount changes it.
	 */
	public int getGcCount() {
		// falls back to young + full GC count when gcCount was not set
		if (this.gcCount == 0) {
			this.gcCount = this.youngGCCount + this.fullGCCount;
		}
		return gcCount;
	}

	public void setGcCount(int gcCount) {
		this.gcCount = gcCount;
	}

	public float getFullGCCumulativeTime() {
		return fullGCCumulativeTime;
	}

	public void setFullGCCumulativeTime(float fullGCCumulativeTime) {
		this.fullGCCumulativeTime = fullGCCumulativeTime;
	}

	public float getFullGCAvgTime() {
		return fullGCAvgTime;
	}

	public void setFullGCAvgTime(float fullGCAvgTime) {
		this.fullGCAvgTime = fullGCAvgTime;
	}

	/**
	 * Reports 0 while the field still holds its +infinity start value; the other min and max
	 * getters below follow the same rule with their own sentinels.
	 */
	public float getFullGCMinTime() {
		if (fullGCMinTime == Float.POSITIVE_INFINITY)
			return 0;

		return fullGCMinTime;
	}

	public void setFullGCMinTime(float fullGCMinTime) {
		this.fullGCMinTime = fullGCMinTime;
	}

	public float getFullGCMaxTime() {
		if (fullGCMaxTime == Float.NEGATIVE_INFINITY)
			return 0;

		return fullGCMaxTime;
	}

	public void setFullGCMaxTime(float fullGCMaxTime) {
		this.fullGCMaxTime = fullGCMaxTime;
	}

	public int getFullGCCount() {
		return fullGCCount;
	}

	public void setFullGCCount(int fullGCCount) {
		this.fullGCCount = fullGCCount;
	}

	public int getFullGCsExceededThershold() {
		return fullGCsExceededThershold;
	}

	public void setFullGCsExceededThershold(int fullGCsExceededThershold) {
		this.fullGCsExceededThershold = fullGCsExceededThershold;
	}

	public float getYoungGCCumulativeTime() {
		return youngGCCumulativeTime;
	}

	public void setYoungGCCumulativeTime(float youngGCCumulativeTime) {
		this.youngGCCumulativeTime = youngGCCumulativeTime;
	}

	public float getYoungGCAvgTime() {
		return youngGCAvgTime;
	}

	public void setYoungGCAvgTime(float youngGCAvgTime) {
		this.youngGCAvgTime = youngGCAvgTime;
	}

	public float getYoungGCMinTime() {
		if (youngGCMinTime == Float.POSITIVE_INFINITY)
			return 0;

		return youngGCMinTime;
	}

	public void setYoungGCMinTime(float youngGCMinTime) {
		this.youngGCMinTime = youngGCMinTime;
	}

	public float getYoungGCMaxTime() {
		if (youngGCMaxTime == Float.NEGATIVE_INFINITY)
			return 0;

		return youngGCMaxTime;
	}

	public void setYoungGCMaxTime(float youngGCMaxTime) {
		this.youngGCMaxTime = youngGCMaxTime;
	}

	public int getYoungGCCount() {
		return youngGCCount;
	}

	public void setYoungGCCount(int youngGCCount) {
		this.youngGCCount = youngGCCount;
	}

	public int getYoungGCsExceededThershold() {
		return youngGCsExceededThershold;
	}

	public void setYoungGCsExceededThershold(int youngGCsExceededThershold) {
		this.youngGCsExceededThershold = youngGCsExceededThershold;
	}

	public float getGCMinTime() {
		if (gcMinTime == Float.POSITIVE_INFINITY)
			return 0;

		return gcMinTime;
	}

	public void setGCMinTime(float gcMinTime) {
		this.gcMinTime = gcMinTime;
	}

	public float getGCMaxTime() {
		if (gcMaxTime == Float.NEGATIVE_INFINITY)
			return 0;

		return gcMaxTime;
	}

	public void setGCMaxTime(float gcMaxTime) {
		this.gcMaxTime = gcMaxTime;
	}

	/**
	 * Raw getters return the fields unmapped, infinite start values included, so a check such as
	 * sample < raw min holds for the very first sample.
	 */
	public float getRawGCMinTime() {
		return gcMinTime;
	}

	public float getRawGCMaxTime() {
		return gcMaxTime;
	}

	public float getRawFullGCMinTime() {
		return fullGCMinTime;
	}

	public float getRawFullGCMaxTime() {
		return fullGCMaxTime;
	}

	public float getRawYoungGCMinTime() {
		return youngGCMinTime;
	}

	public float getRawYoungGCMaxTime() {
		return youngGCMaxTime;
	}

	public List<GCDurationGroup> getGcDurationGroups() {
		return gcDurationGroups;
	}

	public void setGcDurationGroups(List<GCDurationGroup> gcDurationGroups) {
		this.gcDurationGroups = gcDurationGroups;
	}

	public List<GCEvent> getLongPauses() {
		return longPauses;
	}

	public void setLongPauses(List<GCEvent> longPauses) {
		this.longPauses = longPauses;
	}

	/**
	 * List getters and setters pass the list object itself; the addTimeSpent methods append to
	 * whichever list is currently set.
	 */
	public List<Float> getFullGCTimes() {
		return fullGCTimes;
	}

	public void setFullGCTimes(List<Float> fullGCTimes) {
		this.fullGCTimes = fullGCTimes;
	}

	public List<Float> getYoungGCTimes() {
		return youngGCTimes;
	}

	public void setYoungGCTimes(List<Float> youngGCTimes) {
		this.youngGCTimes = youngGCTimes;
	}

	public long getTotalYoungGCInterval() {
		return totalYoungGCInterval;
	}

	public void setTotalYoungGCInterval(long totalYoungGCInterval) {
		this.totalYoungGCInterval = totalYoungGCInterval;
	}

	public long getTotalFullGCInterval() {
		return totalFullGCInterval;
	}

	public void setTotalFullGCInterval(long totalFullGCInterval) {
		this.totalFullGCInterval = totalFullGCInterval;
	}

	public long getValidYoungGCIntervalCount() {
		return validYoungGCIntervalCount;
	}

	public void setValidYoungGCIntervalCount(long validYoungGCIntervalCount) {
		this.validYoungGCIntervalCount = validYoungGCIntervalCount;
	}

	public long getValidFullGCIntervalCount() {
		return validFullGCIntervalCount;
	}

	public void setValidFullGCIntervalCount(long validFullGCIntervalCount) {
		this.validFullGCIntervalCount = validFullGCIntervalCount;
	}

	public long getTotalGCInterval() {
		return totalGCInterval;
	}

	public void setTotalGCInterval(long totalGCInterval) {
		this.totalGCInterval = totalGCInterval;
	}

	public long getValidGCIntervalCount() {
		return validGCIntervalCount;
	}

	public void setValidGCIntervalCount(long validGCIntervalCount) {
		this.validGCIntervalCount = validGCIntervalCount;
	}

	public List<Float> getGCTimes() {
		return gcTimes;
	}

	public void setGCTimes(List<Float> gcTimes) {
		this.gcTimes = gcTimes;
	}

	/**
	 * Reclaimed sizes add up in longs; the total, young and full sums are kept separately and
	 * nothing here keeps the total equal to young plus full.
	 */
	public void addTotalReclaimedSize(long size) {
		totalReclaimedSize += size;
	}

	public long getTotalReclaimedSize() {
		return totalReclaimedSize;
	}

	public void setTotalReclaimedSize(long totalReclaimedSize) {
		this.totalReclaimedSize = totalReclaimedSize;
	}

	public void addYoungGCReclaimedSize(long size) {
		youngGCReclaimedSize += size;
	}

	public long getYoungGCReclaimedSize() {
		return youngGCReclaimedSize;
	}

	public void setYoungGCReclaimedSize(long youngGCReclaimedSize) {
		this.youngGCReclaimedSize = youngGCReclaimedSize;
	}

	public long getFullGCReclaimedSize() {
		return fullGCReclaimedSize;
	}

	public void addFullGCReclaimedSize(long size) {
		fullGCReclaimedSize += size;
	}

	public void setFullGCReclaimedSize(long fullGCReclaimedSize) {
		this.fullGCReclaimedSize = fullGCReclaimedSize;
	}

	/**
	 * Pause and concurrent sub-stats stay null until a setter supplies them.
	 */
	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public void setPauseGCTimeStats(GCTimeStats pauseGCTimeStats) {
		this.pauseGCTimeStats = pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}

	public void setConcurrentGCTimeStats(GCTimeStats concurrentGCTimeStats) {
		this.concurrentGCTimeStats = concurrentGCTimeStats;
	}
	
	

	/**
	 * Summary and graph flags are independent booleans, both false on a new instance.
	 */
	public boolean isPauseGCDurationSummary() {
		return isPauseGCDurationSummary;
	}

	public void setPauseGCDurationSummary(boolean isPauseGCDuration) {
		this.isPauseGCDurationSummary = isPauseGCDuration;
	}

	public boolean isPauseGCDurationGraph() {
		return isPauseGCDurationGraph;
	}

	public void setPauseGCDurationGraph(boolean isPauseGCDurationGraph) {
		this.isPauseGCDurationGraph = isPauseGCDurationGraph;
	}

}
