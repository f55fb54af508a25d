/*
 * Reduces a list of GC times to one GCTimeStats. A single pass picks one duration per entry, keeps
 * it in the stats' own list, and folds it into the running total, minimum and maximum. The count
 * and average are then taken from that list after the loop.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;

import java.util.List;

/**
 * Statistics over a set of GC times.
 */
public class GCTimeStatsComputer {

	/**
	 * Count, total, average, minimum and maximum of the times (seconds). Each time counts with its
	 * stop-the-world part when one is known and positive, else with its real time. Null entries are
	 * skipped; a null or empty list gives a count of 0.
	 */
	public static GCTimeStats computeGCTimeStats(List<GCTime> gcTimes) {
		GCTimeStats stats = new GCTimeStats();
		if (gcTimes == null) {
			return stats;
		}
		float total = 0;
		// Minimum starts at infinity so that the first counted time always replaces it.
		float min = Float.POSITIVE_INFINITY;
		float max = 0;
		for (GCTime gcTime : gcTimes) {
			if (gcTime == null) {
				continue;
			}
			float time = (gcTime.getSTWTime() != null && gcTime.getSTWTime() > 0) ? gcTime.getSTWTime() : gcTime.getRealTime();
			stats.getGcTimes().add(time);
			total += time;
			min = Math.min(min, time);
			max = Math.max(max, time);
		}
		int count = stats.getGcTimes().size();
		stats.setCount(count);
		stats.setTotalTime(total);
		stats.setAvgTime(count > 0 ? total / count : 0);
		// With no counted entries the minimum would still be infinity, so 0 is reported instead.
		stats.setMinTime(count > 0 ? min : 0);
		stats.setMaxTime(max);
		return stats;
	}
}
