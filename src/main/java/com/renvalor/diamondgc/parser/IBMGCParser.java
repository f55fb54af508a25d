/*
 * Reads J9 XML verbose GC logs line by line into a GCLog. Each af-start, sys-start or
 * concurrent-kickoff adds a cause to a list, and a gc-start opens an event. The mem lines inside
 * gc-start fill the before sizes and those inside gc-end the after sizes. The closing </gc-end>
 * adds the event with the causes gathered so far. The flags isBefore and isAfter are the only
 * state telling readMem which side to fill. The causes list lasts until a cycle-end or
 * exclusive-end, and the attribute helper is shared with the older-layout parser.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser of IBM J9 verbose GC logs in the XML layout of J9 R26 and later
 * (&lt;verbosegc&gt; ... &lt;gc-start&gt; ... &lt;gc-end&gt;). Each gc-start/gc-end pair is one
 * event: scavenge is young, global is full; the memory before and after comes from their mem-info
 * blocks (nursery = young, tenure = old), the cause from the af-start, sys-start or
 * concurrent-kickoff that opened the cycle.
 */
public class IBMGCParser {

	private static final Logger s_logger = LogManager.getLogger(IBMGCParser.class);

	/**
	 * Detection looks at no more than this many leading lines, so a large log is not scanned in
	 * full.
	 */
	private static final int LINES_TO_INVESTIGATE = 300;
	/**
	 * Matches both "<mem-info ... free= total=" and "<mem type="nursery" free= total=", with an
	 * optional id; group 1 is the type (absent for mem-info), groups 2 and 3 are free and total
	 * bytes, and the attributes must appear in this order.
	 */
	private static final Pattern MEM = Pattern.compile("<mem(?:-info)? (?:id=\"\\d+\" )?(?:type=\"(\\w+)\" )?free=\"(\\d+)\" total=\"(\\d+)\"");

	/**
	 * True when the first lines hold the new J9 verbose GC elements.
	 */
	public static boolean isIBMGCLog(List<String> lines) {
		if (lines == null) {
			return false;
		}
		// Math.min keeps a list shorter than the limit from being indexed past its end.
		for (int i = 0; i < Math.min(LINES_TO_INVESTIGATE, lines.size()); i++) {
			String line = lines.get(i);
			if (line.contains("<gc-start ") || line.contains("<cycle-start ") || line.contains("<exclusive-start ")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Never null; an empty GCLog for empty input.
	 */
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setIBMGCLog(true);
		gcLog.setParserType(GCParserType.IBMGCParser);
		if (lines == null) {
			return gcLog;
		}
		// Shared by every collection of one cycle, so two af-start lines before one cycle-end give
		// the event two identical entries.
		List<String> causes = new ArrayList<>();
		GCEvent gcEvent = null;
		boolean isBefore = false;
		boolean isAfter = false;
		for (String line : lines) {
			try {
				String l = line.trim();
				if (l.startsWith("<af-start")) {
					causes.add(GCCauseType.ALLOCATION_FAILURE.name());
				} else if (l.startsWith("<sys-start")) {
					causes.add(GCCauseType.SYSTEM_GC.name());
				} else if (l.startsWith("<concurrent-kickoff")) {
					causes.add("Concurrent Kickoff");
				} else if (l.startsWith("<gc-start")) {
					// A gc-start arriving before the previous </gc-end> drops the open event
					// without adding it.
					gcEvent = new GCEvent();
					gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.IBM, l, gcLog));
					// Every type other than scavenge, global included, becomes FULL.
					gcEvent.setGcEventType(l.contains("type=\"scavenge\"") ? GCEventType.YOUNG : GCEventType.FULL);
					isBefore = true;
				} else if (l.startsWith("</gc-start")) {
					isBefore = false;
				} else if (l.startsWith("<gc-end") && gcEvent != null) {
					// Milliseconds to seconds, e.g. durationms="12.5" gives 0.0125; without
					// durationms parseFloat throws, the line is logged, isAfter stays false so no
					// after sizes are read, yet the event is still added at </gc-end>.
					float real = Float.parseFloat(attribute(l, "durationms")) / 1000;
					String user = attribute(l, "usertimems");
					String sys = attribute(l, "systemtimems");
					// User and system times are used only when both are present; otherwise the
					// time holds the real duration alone.
					gcEvent.setGcTime(user != null && sys != null ? new GCTime(Float.parseFloat(user) / 1000, Float.parseFloat(sys) / 1000, real) : new GCTime(real));
					gcEvent.saveGCTimeAsSTWTime();
					isAfter = true;
				} else if (l.startsWith("</gc-end") && gcEvent != null) {
					isAfter = false;
					// A copy is taken because the shared list keeps growing or is cleared later;
					// an empty list gives null.
					gcEvent.setGCCauseTypes(causes.isEmpty() ? null : new ArrayList<>(causes));
					gcLog.evaluateAndAddGCEvent(gcEvent);
					gcEvent = null;
				} else if (l.startsWith("<cycle-end") || l.startsWith("<exclusive-end")) {
					causes.clear();
				} else if ((isBefore || isAfter) && gcEvent != null) {
					readMem(l, gcEvent, isBefore);
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse the line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}

	/**
	 * mem-info is the whole heap, mem type="nursery" young and type="tenure" old; used = total - free.
	 */
	private static void readMem(String line, GCEvent gcEvent, boolean isBefore) {
		Matcher m = MEM.matcher(line);
		if (!m.find()) {
			return;
		}
		// Bytes to KB by integer division, each value truncated separately, e.g. total 1048576 and
		// free 524288 give total 1024 and used 512.
		long total = Long.parseLong(m.group(3)) / 1024;
		long used = total - Long.parseLong(m.group(2)) / 1024;
		// mem-info has no type attribute and stands for the whole heap; types other than nursery
		// and tenure are ignored.
		String type = line.startsWith("<mem-info") ? "heap" : m.group(1);
		if ("heap".equals(type)) {
			gcEvent.setOverallSize(merge(gcEvent.getOverallSize(), used, total, isBefore));
		} else if ("nursery".equals(type)) {
			gcEvent.setYoungGenSize(merge(gcEvent.getYoungGenSize(), used, total, isBefore));
		} else if ("tenure".equals(type)) {
			gcEvent.setOldGenSize(merge(gcEvent.getOldGenSize(), used, total, isBefore));
		}
	}

	/**
	 * Reuses the event's existing size, so the before block's start value and the after block's
	 * end value land in one object; the allocated size is overwritten each time, so the last block
	 * seen wins.
	 */
	private static EventHeapSize merge(EventHeapSize size, long used, long total, boolean isBefore) {
		EventHeapSize result = (size == null) ? new EventHeapSize() : size;
		if (isBefore) {
			result.setStartHeapSize(used);
		} else {
			result.setEndHeapSize(used);
		}
		result.setAllocatedSize(total);
		return result;
	}

	/**
	 * The value of name="..." in an XML element line, or null.
	 */
	static String attribute(String line, String name) {
		// The leading \b keeps "timems" from matching inside "usertimems"; the name goes into the
		// regex unescaped, so callers pass plain words, and only the first occurrence is returned.
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(line);
		return m.find() ? m.group(1) : null;
	}
}
