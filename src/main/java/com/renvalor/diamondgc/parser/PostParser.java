/*
 * Completes a GCLog after a parser has built and sorted its events, working only on that shared
 * GCLog and the lines it came from. parse runs a fixed sequence of steps. The time filter shrinks
 * the event list first, so that cause counts, the time range and created and promoted sizes cover
 * only the events kept. The raw lines are then scanned at both ends for timestamps and for the
 * command-line flags header. An exception in any step stops the steps after it; it is logged, not
 * thrown.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.AgeData;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.CumulativeAgeData;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TenuringData;
import com.renvalor.diamondgc.entity.TenuringSummaryData;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fills what is known only once every event is parsed and sorted: failure counts per GC cause,
 * start and end timestamps, the JVM run time, command-line flags, created and promoted sizes and
 * the tenuring summary.
 */
public class PostParser {

	private static final Logger s_logger = LogManager.getLogger(PostParser.class);

	/**
	 * Log text of a GC cause to its type, e.g. "Allocation Failure" to ALLOCATION_FAILURE.
	 */
	public static Map<String, GCCauseType> failureMap = buildFailureMap();

	/**
	 * The prefix searched for in the first lines; the flags are whatever follows it on that line,
	 * trimmed.
	 */
	public static final String COMMAND_LINE_FLAGS = "CommandLine flags: ";

	/**
	 * Bounds each head and tail scan of the raw lines to 50 lines, so large logs are not read in
	 * full here.
	 */
	private static final int LINES_TO_SCAN = 50;

	/**
	 * The LinkedHashMap keeps enum declaration order; if two cause types list the same text, the
	 * later type's put wins.
	 */
	private static Map<String, GCCauseType> buildFailureMap() {
		Map<String, GCCauseType> map = new LinkedHashMap<>();
		for (GCCauseType gcCauseType : GCCauseType.values()) {
			for (String text : gcCauseType.getActualErrorTexts()) {
				map.put(text, gcCauseType);
			}
		}
		return map;
	}

	/**
	 * Completes gcLog from its sorted events and the lines they came from. Events outside the time
	 * filter, for the parsers that skip PreParser, are dropped first.
	 */
	public static void parse(List<String> lines, GCLog gcLog, TimeFilterInput tf) {
		if (gcLog == null) {
			return;
		}
		try {
			// The filter must run first: every later step reads gcLog.getGcEvents() and would
			// otherwise count events outside the window.
			applyTimeFilter(gcLog, tf);
			computeFailures(gcLog);
			computeTimeRange(lines, gcLog);
			readCommandLineFlags(lines, gcLog);
			computeCreatedAndPromoted(gcLog);
			computeTenuringSummary(gcLog);
			// Sets the flag as soon as one event carries metaspace UCCR; the flag is never set
			// back to false here.
			if (gcLog.getGcEvents() != null) {
				for (GCEvent gcEvent : gcLog.getGcEvents()) {
					if (gcEvent.getMetaSpaceUCCR() != null) {
						gcLog.setMetaspaceUCCRPresent(true);
						break;
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to post-parse: " + ExceptionUtil.getDetails(e));
		}
	}

	private static void applyTimeFilter(GCLog gcLog, TimeFilterInput tf) {
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (tf == null || gcEvents == null || gcEvents.isEmpty()) {
			return;
		}
		// The window is anchored on the last event's timestamp; if that event has none, no event
		// is filtered at all.
		GCEvent last = gcEvents.get(gcEvents.size() - 1);
		if (last.getWhen() == null) {
			return;
		}
		long from;
		long to;
		// Example: a last event at 10:00:00 with a five-minute period keeps events from 09:55:00
		// to 10:00:00, both ends inclusive.
		if (tf.isBeforeEndTime()) {
			to = last.getWhen().getTimeInMillis();
			from = to - tf.periodInMs();
		} else {
			// A missing start or end leaves that side of the window open.
			from = (tf.getStartTime() != null) ? tf.getStartTime().getTimeInMillis() : Long.MIN_VALUE;
			to = (tf.getEndTime() != null) ? tf.getEndTime().getTimeInMillis() : Long.MAX_VALUE;
		}
		// Removes in place, so the event list must be modifiable. Events without a timestamp are
		// always kept.
		gcEvents.removeIf(e -> e.getWhen() != null && (e.getWhen().getTimeInMillis() < from || e.getWhen().getTimeInMillis() > to));
	}

	/**
	 * One GCCauseData per cause name: count, total and max pause time (STW time when known, else
	 * real time). Events repeating a timestamp already counted for the cause are not counted again.
	 */
	private static void computeFailures(GCLog gcLog) {
		// The map is created only when absent; entries already in it keep accumulating.
		if (gcLog.getFailuresCount() == null) {
			gcLog.setFailuresCount(new HashMap<>());
		}
		Map<String, GCCauseData> failures = gcLog.getFailuresCount();
		if (gcLog.getGcEvents() == null) {
			return;
		}
		for (GCEvent gcEvent : gcLog.getGcEvents()) {
			if (gcEvent.getGCCauseTypes() == null) {
				continue;
			}
			for (String cause : gcEvent.getGCCauseTypes()) {
				if (cause == null || cause.isEmpty()) {
					continue;
				}
				// Keyed by the raw cause text; lineantValueOf supplies the type once, when the
				// entry is first created.
				GCCauseData data = failures.get(cause);
				if (data == null) {
					data = new GCCauseData();
					data.setGcCauseType(GCCauseType.lineantValueOf(cause));
					failures.put(cause, data);
				}
				// The check runs per cause, so an event with two causes can be counted once under
				// each of them.
				if (!data.canAddThisEvent(gcEvent.getGcEventWhen())) {
					continue;
				}
				data.incrementCount();
				// An event without GCTime is still counted but adds no time. Example: an STW time
				// of 0 with a real time of 0.05 adds 0.05.
				if (gcEvent.getGcTime() != null) {
					Float stw = gcEvent.getGcTime().getSTWTime();
					data.addEventTime((stw != null && stw > 0) ? stw : gcEvent.getGcTime().getRealTime());
				}
			}
		}
	}

	/**
	 * Start is the earliest of the first event and the first timestamped line, end the latest of
	 * the last event and the last timestamped line; the raw JVM duration is the span in ms.
	 */
	private static void computeTimeRange(List<String> lines, GCLog gcLog) {
		GCEventCalendar start = null;
		GCEventCalendar end = null;
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (gcEvents != null && !gcEvents.isEmpty()) {
			for (GCEvent gcEvent : gcEvents) {
				// An event counts only if it has both calendars; the loops stop at the first such
				// event from each end.
				if (gcEvent.getGcEventWhen() != null && gcEvent.getWhen() != null) {
					start = gcEvent.getGcEventWhen();
					break;
				}
			}
			for (int i = gcEvents.size() - 1; i >= 0; i--) {
				if (gcEvents.get(i).getGcEventWhen() != null && gcEvents.get(i).getWhen() != null) {
					end = gcEvents.get(i).getGcEventWhen();
					break;
				}
			}
		}
		// Only the first timestamped line within the first 50 lines is considered: the loop breaks
		// on it even when it does not replace start.
		if (lines != null && gcLog.getTimestampType() != null) {
			int size = lines.size();
			for (int i = 0; i < Math.min(LINES_TO_SCAN, size); i++) {
				GCEventCalendar when = UniversalTimestampParser.parse(gcLog.getTimestampType(), lines.get(i), gcLog);
				if (when != null) {
					// A line timestamp replaces the event's start only if it has the same date
					// format and is earlier; calendars of different formats are never compared.
					if (start == null || (isSameFormat(when, start) && when.getWhen().before(start.getWhen()))) {
						start = when;
					}
					break;
				}
			}
			for (int i = size - 1; i >= Math.max(0, size - LINES_TO_SCAN); i--) {
				GCEventCalendar when = UniversalTimestampParser.parse(gcLog.getTimestampType(), lines.get(i), gcLog);
				if (when != null) {
					if (end == null || (isSameFormat(when, end) && when.getWhen().after(end.getWhen()))) {
						end = when;
					}
					break;
				}
			}
		}
		gcLog.setStartTimeStamp(start);
		gcLog.setEndTimeStamp(end);
		// Example: a start of 1000 ms and an end of 61000 ms give 60000. An end before the start
		// gives 0, not a negative duration.
		if (start != null && end != null) {
			gcLog.setRawJVMDuration(Math.max(0, end.getWhen().getTimeInMillis() - start.getWhen().getTimeInMillis()));
		}
	}

	private static boolean isSameFormat(GCEventCalendar a, GCEventCalendar b) {
		return a.getDateFormat() == b.getDateFormat();
	}

	private static void readCommandLineFlags(List<String> lines, GCLog gcLog) {
		// Flags already set by the parser are kept.
		if (lines == null || gcLog.getCommandLineFlags() != null) {
			return;
		}
		for (int i = 0; i < Math.min(LINES_TO_SCAN, lines.size()); i++) {
			int index = lines.get(i).indexOf(COMMAND_LINE_FLAGS);
			if (index != -1) {
				// Example: "CommandLine flags: -XX:+UseG1GC " yields "-XX:+UseG1GC".
				gcLog.setCommandLineFlags(new CommandLineFlags(lines.get(i).substring(index + COMMAND_LINE_FLAGS.length()).trim()));
				return;
			}
		}
	}

	/**
	 * Created = heap before this GC minus heap after the previous one; promoted (young events with
	 * young and overall sizes) = what left the young generation minus what left the heap.
	 */
	private static void computeCreatedAndPromoted(GCLog gcLog) {
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (gcEvents == null) {
			return;
		}
		long totalCreated = 0;
		Long previousEnd = null;
		for (GCEvent gcEvent : gcEvents) {
			EventHeapSize overall = gcEvent.getOverallSize();
			if (overall == null || overall.getStartHeapSize() == null || overall.getEndHeapSize() == null) {
				continue;
			}
			// Only growth counts: if the heap starts below the previous event's end, nothing is
			// added for this event. Example: a previous end of 300M and a start of 800M give 500M
			// created.
			if (previousEnd != null && overall.getStartHeapSize() >= previousEnd) {
				long created = overall.getStartHeapSize() - previousEnd;
				// A size set by the parser is kept, but the computed amount still goes into the
				// total.
				if (gcEvent.getCreatedObjectsSize() == null) {
					gcEvent.setCreatedObjectsSize(created);
				}
				totalCreated += created;
			}
			// Updated for every sized event, even when no created size was taken.
			previousEnd = overall.getEndHeapSize();

			EventHeapSize young = gcEvent.getYoungGenSize();
			if (gcEvent.getGcEventType() == GCEventType.YOUNG && gcEvent.getPromotedObjectsSize() == null && young != null
					&& young.getStartHeapSize() != null && young.getEndHeapSize() != null) {
				// Example: young 600M->50M (550M left young) and overall 800M->400M (400M left the
				// heap) give 150M promoted.
				long promoted = (young.getStartHeapSize() - young.getEndHeapSize()) - (overall.getStartHeapSize() - overall.getEndHeapSize());
				// A negative difference is discarded and leaves the promoted size unset.
				if (promoted >= 0) {
					gcEvent.setPromotedObjectsSize(promoted);
				}
			}
		}
		// Set even when no event was sized, giving 0.
		gcLog.setTotalCreatedBytes(totalCreated);
	}

	private static void computeTenuringSummary(GCLog gcLog) {
		List<TenuringData> tenuringDatas = gcLog.getTenuringDatas();
		if (tenuringDatas == null || tenuringDatas.isEmpty()) {
			return;
		}
		TenuringSummaryData summary = new TenuringSummaryData();
		Map<Integer, CumulativeAgeData> ages = summary.getCumulativeAgeDatas();
		for (TenuringData data : tenuringDatas) {
			// The summary keeps the largest desired survivor size seen.
			if (data.getDesiredSurvivorSizeInKb() != null
					&& (summary.getSurvivorSize() == null || summary.getSurvivorSize() < data.getDesiredSurvivorSizeInKb())) {
				summary.setSurvivorSize(data.getDesiredSurvivorSizeInKb());
			}
			if (data.getMaxThreshold() != null) {
				// The last non-null max threshold wins.
				summary.setMaxThreshold(data.getMaxThreshold());
			}
			if (data.getNewThreshold() != null) {
				// Counts how many times each new threshold occurs, e.g. {7=3, 15=1}.
				summary.getNewThresholds().merge(data.getNewThreshold(), 1, Integer::sum);
			}
			if (data.getAgeDatas() == null) {
				continue;
			}
			for (AgeData ageData : data.getAgeDatas()) {
				// One CumulativeAgeData per age, built from the age on first sight.
				CumulativeAgeData cumulative = ages.computeIfAbsent(ageData.getAgeCount(), CumulativeAgeData::new);
				cumulative.addSize(ageData.getSizeInKb());
				cumulative.addCumulativeSize(ageData.getTotalSizeInKb());
				cumulative.incrementCollectionCount();
			}
		}
		// Averages are computed only after every TenuringData has been added.
		for (Iterator<CumulativeAgeData> it = ages.values().iterator(); it.hasNext();) {
			it.next().computeAverage();
		}
		gcLog.setTenuringSummaryData(summary);
	}

	/**
	 * Copies a cause list so that later additions never hit a fixed-size list.
	 */
	static List<String> copy(List<String> causes) {
		// Null stays null.
		return (causes == null) ? null : new ArrayList<>(causes);
	}
}
