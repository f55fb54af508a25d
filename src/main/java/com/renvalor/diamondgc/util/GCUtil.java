/*
 * Static helpers that merge heap sizes, pick the first or last known overall heap size, and
 * compute percentages and JVM run time. Sizes are summed through sum, so a missing reading never
 * erases a present one. Run time flows from rawJVMDuration into toJVMDuration, which falls back to
 * event timestamps when the log has no stored duration.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.g1.G1EventHeapSize;

import java.util.List;

/**
 * Small computations over GC events and logs shared by parsers and analyzers.
 */
public class GCUtil {

	/**
	 * Field-wise sum of two sizes; a null field on one side takes the other side's value.
	 */
	public static EventHeapSize add(EventHeapSize a, EventHeapSize b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		// Each field is summed on its own, e.g. start 100 and 200 give 300, while allocated null
		// and 50 give 50; both null stays null.
		return new EventHeapSize(sum(a.getStartHeapSize(), b.getStartHeapSize()), sum(a.getEndHeapSize(), b.getEndHeapSize()),
				sum(a.getAllocatedSize(), b.getAllocatedSize()));
	}

	/**
	 * Field-wise sum of two G1 sizes, region counts included.
	 */
	public static G1EventHeapSize add(G1EventHeapSize a, G1EventHeapSize b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		G1EventHeapSize result = new G1EventHeapSize(sum(a.getStartHeapSize(), b.getStartHeapSize()), sum(a.getEndHeapSize(), b.getEndHeapSize()),
				sum(a.getAllocatedSize(), b.getAllocatedSize()));
		// Region counts are added as plain values, not through sum, and are set after
		// construction.
		result.setRegionCounts(a.getStartRegionCount() + b.getStartRegionCount(), a.getEndRegionCount() + b.getEndRegionCount(),
				a.getAllocatedRegionCount() + b.getAllocatedRegionCount());
		return result;
	}

	private static Long sum(Long a, Long b) {
		if (a == null) {
			return b;
		}
		// Returns null only when both sides are null.
		return (b == null) ? a : a + b;
	}

	/**
	 * Overall heap size after GC of the first event that has one. Throws when no event has one.
	 */
	public static Long firstValidOverallHeapSize(GCLog gcLog) {
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			// Events with no overall size or no after-GC value are skipped rather than read as
			// zero.
			if (gcEvent.getOverallSize() != null && gcEvent.getOverallSize().getEndHeapSize() != null) {
				return gcEvent.getOverallSize().getEndHeapSize();
			}
		}
		// Callers must handle this for a log whose events all lack the size, including an empty
		// event list.
		throw new IllegalStateException("No event with an overall heap size");
	}

	/**
	 * Overall heap size after GC of the last event that has one. Throws when no event has one.
	 */
	public static Long lastValidOverallHeapSize(GCLog gcLog) {
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		for (int i = gcEvents.size() - 1; i >= 0; i--) {
			GCEvent gcEvent = gcEvents.get(i);
			if (gcEvent.getOverallSize() != null && gcEvent.getOverallSize().getEndHeapSize() != null) {
				return gcEvent.getOverallSize().getEndHeapSize();
			}
		}
		throw new IllegalStateException("No event with an overall heap size");
	}

	/**
	 * part as a whole-number percentage of whole; 0 when whole is 0.
	 */
	public static int percentage(int part, int whole) {
		// The long cast keeps part * 100 from overflowing int; integer division truncates, so 2 of
		// 3 gives 66.
		return (whole == 0) ? 0 : (int) ((long) part * 100 / whole);
	}

	/**
	 * JVM run time covered by the log in milliseconds: the value PostParser stored, otherwise the
	 * time from the first to the last event.
	 */
	public static long rawJVMDuration(GCLog gcLog) {
		if (gcLog == null) {
			return 0;
		}
		// A stored value of 0 or less counts as unset and leads to the event-based fallback.
		if (gcLog.getRawJVMDuration() > 0) {
			return gcLog.getRawJVMDuration();
		}
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (gcEvents == null || gcEvents.isEmpty()) {
			return 0;
		}
		// Takes the first and last events in list order, so the span relies on the events being in
		// time order.
		return timeDiffInMs(gcEvents.get(0), gcEvents.get(gcEvents.size() - 1));
	}

	/**
	 * Milliseconds from the first event to the second; 0 when either has no time.
	 */
	public static long timeDiffInMs(GCEvent first, GCEvent second) {
		if (first == null || second == null || first.getWhen() == null || second.getWhen() == null) {
			return 0;
		}
		return second.getWhen().getTimeInMillis() - first.getWhen().getTimeInMillis();
	}

	/**
	 * The JVM run time in its largest whole unit: "N hrs", "N min", "N sec" or "N ms".
	 */
	public static String toJVMDuration(GCLog gcLog) {
		long ms = rawJVMDuration(gcLog);
		// Each unit truncates: 5,400,000 ms is 1.5 hours and prints "1 hrs", and 59,999 ms prints
		// "59 sec".
		if (ms >= 3_600_000L) {
			return (ms / 3_600_000L) + " hrs";
		}
		if (ms >= 60_000L) {
			return (ms / 60_000L) + " min";
		}
		if (ms >= 1000L) {
			return (ms / 1000L) + " sec";
		}
		return ms + " ms";
	}
}
