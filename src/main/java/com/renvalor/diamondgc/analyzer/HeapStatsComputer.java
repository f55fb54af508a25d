/*
 * Walks the events of a parsed GC log once. Each event widens the per-generation allocated and
 * peak sizes in a JVMHeapStats and is fed into the GCStats that JVMHeapStats holds. Averages are
 * derived only after the loop. Events with a positive stop-the-world time are collected as pauses,
 * other events with a positive concurrent time as concurrent phases, and GCTimeStatsComputer
 * summarises each group. A separate step turns the final sizes into over-allocation
 * recommendations.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.solution.RecommendationBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the heap sizes and GC statistics of a parsed log.
 */
public class HeapStatsComputer {

	/**
	 * A generation whose peak stays below this share of its allocated size counts as over
	 * allocated.
	 */
	public static final float OVER_ALLOCATION_PERCENTAGE = 50;

	/**
	 * Allocated size (largest allocated size of any event) and peak size (largest size before or
	 * after a GC) per generation, in KB, with the GC statistics: counts, times, intervals and
	 * reclaimed bytes overall and for young and full GCs, plus the pause and concurrent time
	 * statistics of the events that tell them apart.
	 */
	public static JVMHeapStats compute(GCLog gcLog) {
		JVMHeapStats heapStats = new JVMHeapStats();
		GCStats gcStats = new GCStats();
		// The GCStats is attached before the null check, so callers always receive one, even for a
		// null log or a log with no event list.
		heapStats.setGCStats(gcStats);
		if (gcLog == null || gcLog.getGcEvents() == null) {
			return heapStats;
		}
		List<GCTime> pauseTimes = new ArrayList<GCTime>();
		List<GCTime> concurrentTimes = new ArrayList<GCTime>();
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			// Each size only grows: max keeps the larger of the stored and the event value and
			// ignores null, so an event lacking a generation leaves the previous value. For
			// example, young allocated sizes of 1024, 2048 and null give 2048.
			heapStats.setYoungGenSize(max(heapStats.getYoungGenSize(), allocated(gcEvent.getYoungGenSize())));
			heapStats.setPeakYoungGenSize(max(heapStats.getPeakYoungGenSize(), peak(gcEvent.getYoungGenSize())));
			heapStats.setOldGenSize(max(heapStats.getOldGenSize(), allocated(gcEvent.getOldGenSize())));
			heapStats.setPeakOldGenSize(max(heapStats.getPeakOldGenSize(), peak(gcEvent.getOldGenSize())));
			heapStats.setPermGenSize(max(heapStats.getPermGenSize(), allocated(gcEvent.getPermGenSize())));
			heapStats.setPeakPermGenSize(max(heapStats.getPeakPermGenSize(), peak(gcEvent.getPermGenSize())));
			heapStats.setMetaSpaceSize(max(heapStats.getMetaSpaceSize(), allocated(gcEvent.getMetaSpaceSize())));
			heapStats.setPeakMetaSpaceSize(max(heapStats.getPeakMetaSpaceSize(), peak(gcEvent.getMetaSpaceSize())));
			heapStats.setOverallSize(max(heapStats.getOverallSize(), allocated(gcEvent.getOverallSize())));
			heapStats.setPeakOverallSize(max(heapStats.getPeakOverallSize(), peak(gcEvent.getOverallSize())));

			addEvent(gcStats, gcEvent);

			GCTime gcTime = gcEvent.getGcTime();
			// An event lands in at most one list. A positive STW time wins, so an event carrying
			// both STW and concurrent time counts only as a pause; an event with neither goes into
			// no list.
			if (gcTime != null && gcTime.getSTWTime() != null && gcTime.getSTWTime() > 0) {
				pauseTimes.add(gcTime);
			} else if (gcTime != null && gcTime.getConcurrentTime() != null && gcTime.getConcurrentTime() > 0) {
				concurrentTimes.add(gcTime);
			}
		}
		// Averages can only be taken once every event has been added, since they divide cumulative
		// times by final counts.
		setAverages(gcStats);
		gcStats.setPauseGCTimeStats(GCTimeStatsComputer.computeGCTimeStats(pauseTimes));
		gcStats.setConcurrentGCTimeStats(GCTimeStatsComputer.computeGCTimeStats(concurrentTimes));
		return heapStats;
	}

	/**
	 * Adds one event to the running count, reclaimed totals and intervals, overall and for its
	 * young or full type; any other type counts only in the overall figures. Timing uses the
	 * event's real time and is skipped when the event has no GCTime, though the event is still
	 * counted.
	 */
	private static void addEvent(GCStats gcStats, GCEvent gcEvent) {
		// A missing reclaimed size counts as 0, so the event still adds to the counts and
		// intervals.
		long reclaimed = gcEvent.getRelcaimedBytes() != null ? gcEvent.getRelcaimedBytes() : 0;
		gcStats.addTotalReclaimedSize(reclaimed);
		gcStats.addGCInterval(gcEvent.getWhen());
		GCEventType type = gcEvent.getGcEventType();
		if (type == GCEventType.YOUNG) {
			gcStats.incrementYoungGCCount();
			gcStats.addYoungGCReclaimedSize(reclaimed);
			gcStats.addYoungGCInterval(gcEvent.getWhen());
		} else if (type == GCEventType.FULL) {
			gcStats.incrementFullGCCount();
			gcStats.addFullGCReclaimedSize(reclaimed);
			gcStats.addFullGCInterval(gcEvent.getWhen());
		}
		gcStats.incrementGCCount();

		if (gcEvent.getGcTime() == null) {
			return;
		}
		float time = gcEvent.getGcTime().getRealTime();
		gcStats.addTimeSpentInGC(time);
		gcStats.setGCMinTime(Math.min(gcStats.getRawGCMinTime(), time));
		gcStats.setGCMaxTime(Math.max(gcStats.getRawGCMaxTime(), time));
		if (type == GCEventType.YOUNG) {
			gcStats.addTimeSpentInYoungGC(time);
			gcStats.setYoungGCMinTime(Math.min(gcStats.getRawYoungGCMinTime(), time));
			gcStats.setYoungGCMaxTime(Math.max(gcStats.getRawYoungGCMaxTime(), time));
		} else if (type == GCEventType.FULL) {
			gcStats.addTimeSpentInFullGC(time);
			gcStats.setFullGCMinTime(Math.min(gcStats.getRawFullGCMinTime(), time));
			gcStats.setFullGCMaxTime(Math.max(gcStats.getRawFullGCMaxTime(), time));
		}
	}

	/**
	 * Divides each cumulative time by the length of its recorded times list rather than by the GC
	 * count; an empty list gives 0 instead of a division by zero.
	 */
	private static void setAverages(GCStats gcStats) {
		int timed = gcStats.getGCTimes().size();
		gcStats.setGcAvgTime(timed > 0 ? gcStats.getGcCumulativeTime() / timed : 0);
		int youngTimed = gcStats.getYoungGCTimes().size();
		gcStats.setYoungGCAvgTime(youngTimed > 0 ? gcStats.getYoungGCCumulativeTime() / youngTimed : 0);
		int fullTimed = gcStats.getFullGCTimes().size();
		gcStats.setFullGCAvgTime(fullTimed > 0 ? gcStats.getFullGCCumulativeTime() / fullTimed : 0);
		long intervals = gcStats.getValidGCIntervalCount();
		// The cast to float keeps the fraction: a total of 1000 over 3 valid intervals gives about
		// 333.33 rather than 333.
		gcStats.setGcAvgIterval(intervals > 0 ? (float) gcStats.getTotalGCInterval() / intervals : 0);
	}

	/**
	 * One recommendation for the young and for the old generation when its peak stayed below
	 * OVER_ALLOCATION_PERCENTAGE of its allocated size.
	 */
	public static List<Recommendation> heapRecommendations(JVMHeapStats heapStats) {
		List<Recommendation> recommendations = new ArrayList<Recommendation>();
		addIfOverAllocated(recommendations, "Young Gen", heapStats.getYoungGenSize(), heapStats.getPeakYoungGenSize());
		addIfOverAllocated(recommendations, "Old Gen", heapStats.getOldGenSize(), heapStats.getPeakOldGenSize());
		return recommendations;
	}

	/**
	 * Skips a generation whose allocated or peak size is unknown or 0, which also keeps the
	 * division away from 0. The share is rounded by DataFormatter before the comparison. For
	 * example, allocated 1,048,576 KB and peak 400,000 KB give about 38.1%, which is below 50, so
	 * a recommendation is added.
	 */
	private static void addIfOverAllocated(List<Recommendation> recommendations, String genType, long allocated, long peak) {
		if (allocated <= 0 || peak <= 0) {
			return;
		}
		float percentage = DataFormatter.decimalFormat(100f * peak / allocated);
		if (percentage < OVER_ALLOCATION_PERCENTAGE) {
			recommendations.add(RecommendationBuilder.buildHeapRecommendation(genType, percentage));
		}
	}

	/**
	 * Null when the event has no size for the generation, so max leaves the running value
	 * untouched.
	 */
	private static Long allocated(EventHeapSize size) {
		return size != null ? size.getAllocatedSize() : null;
	}

	private static Long peak(EventHeapSize size) {
		if (size == null) {
			return null;
		}
		// The peak of one event is the larger of its before and after sizes; either may be null.
		return max(size.getStartHeapSize(), size.getEndHeapSize());
	}

	/**
	 * Null-tolerant maximum: a null side yields the other side, and two nulls give null.
	 */
	private static Long max(Long a, Long b) {
		if (a == null) {
			return b;
		}
		return (b == null || a >= b) ? a : b;
	}
}
