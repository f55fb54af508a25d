/*
 * Turns classic HotSpot GC log lines into GCLog entries: collection events, CMS cycle phases, safe
 * points, tenuring data, Metaspace usage and string deduplication records. parse routes each line
 * by its content in a fixed order, and for event lines first joins continuation lines from the
 * iterator until the brackets balance. CMS initial mark, remark and concurrent phases are attached
 * to one GCEvent per cycle, found by searching the log's events backwards, so results depend on
 * lines arriving in log order. Its static helpers for sizes, times and causes are also used by
 * G1GCParser.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.AgeData;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.SafePoint;
import com.renvalor.diamondgc.entity.TenuringData;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.entity.UCCR;
import com.renvalor.diamondgc.entity.cms.CMSDetail;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser of the classic HotSpot (JDK 6 to 8) log layout, one event at a time: Serial, Parallel and
 * ParNew/CMS collections with or without -XX:+PrintGCDetails, CMS concurrent phases (gathered
 * into one CMSDetail event per cycle), application-stopped times, tenuring distributions,
 * Metaspace usage and string deduplication blocks.
 *
 * Examples:
 * 0.558: [GC (Allocation Failure) [PSYoungGen: 65536K->10736K(76288K)] 65536K->12096K(251392K), 0.0117256 secs] [Times: user=0.03 sys=0.01, real=0.01 secs]
 * 1.234: [Full GC (System.gc()) 1.234: [Tenured: 6884K->10543K(87424K), 0.0301459 secs] 14105K->10543K(126720K), [Metaspace: 2985K->2985K(1056768K)], 0.0302361 secs]
 * 1.010: [CMS-concurrent-mark: 0.009/0.009 secs] [Times: user=0.02 sys=0.00, real=0.01 secs]
 */
public class GCLineParser implements DiamondGCParser {

	private static final Logger s_logger = LogManager.getLogger(GCLineParser.class);

	/**
	 * Cause texts that may appear anywhere in an event, outside brackets. Filled by GCCauseType's
	 * constructors, so it has no initializer (see GCCauseType.parentChildMap).
	 */
	private static List<String> globalErrorTexts;

	public static final String STOPPED_TIME = "Total time for which application threads were stopped: ";
	public static final String STOPPING_TIME = "Stopping threads took: ";
	public static final String DESIRED_SURVIVOR = "Desired survivor size ";
	/**
	 * Upper bound on the continuation lines examined for one event in joinEventLines.
	 */
	public static final int MAX_JOINED_LINES = 30;
	private static final int LINES_TO_INVESTIGATE = 300;

	private static final String SIZE = "(\\d+(?:\\.\\d+)?[KMGB]?)";
	/**
	 * Group 1 names the generation, and groups 2 to 4 are the before, after and capacity sizes.
	 * The lazy middle allows text between the name and the colon without crossing into another
	 * bracket. Because "CMS Perm" is listed before "CMS", the longer name wins.
	 */
	private static final Pattern GEN_SIZE = Pattern.compile(
			"\\[(PSYoungGen|ASPSYoungGen|DefNew|ParNew|ASParNew|ParOldGen|ASParOldGen|PSOldGen|Tenured|CMS Perm|CMS|ASCMS|PSPermGen|Perm|Metaspace)[^\\[\\]]*?: "
			+ SIZE + "->" + SIZE + "\\(" + SIZE + "\\)");
	/**
	 * The lookbehind stops a match from starting inside a longer number or word, such as the "5K"
	 * of "1.5K".
	 */
	private static final Pattern OVERALL_SIZE = Pattern.compile("(?<![\\w.])" + SIZE + "->" + SIZE + "\\(" + SIZE + "\\)");
	/**
	 * Times values may use ',' as the decimal point; getFloatValueOf converts it.
	 */
	private static final Pattern TIMES = Pattern.compile("\\[Times: user=(\\d+[.,]\\d+) sys=(\\d+[.,]\\d+), real=(\\d+[.,]\\d+) secs\\]");
	private static final Pattern SECS = Pattern.compile("(\\d+\\.\\d+) secs\\]");
	private static final Pattern CMS_CONCURRENT = Pattern.compile("\\[CMS-concurrent-([a-z-]+): (\\d+\\.\\d+)/(\\d+\\.\\d+) secs\\]");
	/**
	 * Also captures the Times bracket that follows an interrupted concurrent phase, so removing
	 * the match takes both out of the collection line.
	 */
	private static final Pattern CMS_CONCURRENT_WITH_TIMES = Pattern.compile("\\[CMS-concurrent-[a-z-]+: \\d+\\.\\d+/\\d+\\.\\d+ secs\\]( \\[Times: [^\\]]*\\])?");
	private static final Pattern CMS_OCCUPANCY = Pattern.compile("CMS-(?:initial-mark|remark): " + SIZE + "\\(" + SIZE + "\\)\\] " + SIZE + "\\(" + SIZE + "\\)");
	private static final Pattern AGE = Pattern.compile("- age\\s+(\\d+):\\s+(\\d+) bytes,\\s+(\\d+) total");
	private static final Pattern SURVIVOR = Pattern.compile("Desired survivor size (\\d+) bytes, new threshold (\\d+) \\(max (\\d+)\\)");
	private static final Pattern UCCR_PATTERN = Pattern.compile("Metaspace\\s+used " + SIZE + ", capacity " + SIZE + ", committed " + SIZE + ", reserved " + SIZE);

	/**
	 * Records a cause text that can appear anywhere in an event line.
	 */
	public static void addGlobalErrorTexts(String text) {
		// The list is created on the first call.
		if (globalErrorTexts == null) {
			globalErrorTexts = new ArrayList<>();
		}
		globalErrorTexts.add(text);
	}

	/**
	 * Lenient number reading: trims, drops a trailing ',', ';' or '%', and takes a lone ',' as the
	 * decimal point ("0,12" gives 0.12). Throws NumberFormatException when no number remains.
	 */
	public static float getFloatValueOf(String text) {
		String value = text.trim();
		// Loops, so "12%," loses both trailing characters and gives 12.
		while (!value.isEmpty() && ",;%".indexOf(value.charAt(value.length() - 1)) != -1) {
			value = value.substring(0, value.length() - 1);
		}
		// The comma is converted only when there is no '.', treating it as the decimal separator.
		if (value.indexOf(',') != -1 && value.indexOf('.') == -1) {
			value = value.replace(',', '.');
		}
		return Float.parseFloat(value);
	}

	/**
	 * True when one of the first lines is a classic GC event this parser reads.
	 */
	public boolean canParse(List<String> lines) {
		if (lines == null) {
			return false;
		}
		for (int i = 0; i < Math.min(LINES_TO_INVESTIGATE, lines.size()); i++) {
			String line = lines.get(i);
			// Requiring "->" or "CMS-" skips lines that mention a GC but carry no sizes and no CMS
			// phase.
			if (isEventStart(line) && (line.contains("->") || line.contains("CMS-"))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean parse(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {
		if (currentLine == null) {
			return false;
		}
		// Set only when no other parser type has been recorded for the log.
		if (gcLog.getParserType() == null) {
			gcLog.setParserType(GCParserType.GCLineParser);
		}
		// Safe points, tenuring blocks, string dedup and Metaspace usage lines are each routed to
		// their own method before the event-start test.
		if (currentLine.contains(STOPPED_TIME)) {
			return parseSafePoint(currentLine, gcLog);
		}
		if (currentLine.startsWith(DESIRED_SURVIVOR)) {
			parseTenuring(currentLine, iterator, gcLog);
			return true;
		}
		if (G1StringDedupParser.whatTypeOfLogLine(currentLine) != G1StringDedupParser.LogLineType.EXIT
				&& (currentLine.contains(G1StringDedupParser.COMMA_STRING_DEDUP) || currentLine.contains(G1StringDedupParser.STRING_DEDUP))) {
			// True when this line was parsed or the log already holds dedup events.
			return G1StringDedupParser.parse(currentLine, iterator, gcLog) || gcLog.getStringDedupEvents() != null;
		}
		// These lines carry no "[GC", so without this check they would be rejected below.
		if (currentLine.contains("Metaspace") && currentLine.contains("used ") && currentLine.contains("capacity ")) {
			return parseUCCR(currentLine, gcLog);
		}
		if (!isEventStart(currentLine)) {
			// Unrecognised lines return false and consume nothing from the iterator.
			return false;
		}
		String line = joinEventLines(currentLine, iterator, gcLog);
		int concurrentIndex = line.indexOf("[CMS-concurrent-");
		if (concurrentIndex != -1) {
			int eventIndex = eventStartIndex(line);
			// A concurrent phase that comes before any "[GC" or "[Full GC", or appears with none,
			// is a standalone CMS concurrent line.
			if (eventIndex == -1 || concurrentIndex < eventIndex) {
				return parseCMSConcurrent(line, gcLog);
			}
			// A concurrent phase interrupted by a collection is printed inside the collection's line.
			Matcher inner = CMS_CONCURRENT_WITH_TIMES.matcher(line);
			if (inner.find()) {
				parseCMSConcurrent(inner.group(), gcLog);
				// Removing the phase keeps its secs and Times values out of the collection's own
				// time and size parsing.
				line = line.substring(0, inner.start()) + line.substring(inner.end());
			}
		}
		if (line.contains("CMS Initial Mark") || line.contains("CMS-initial-mark")) {
			return parseCMSPause(line, gcLog, true);
		}
		if (line.contains("CMS Final Remark") || line.contains("CMS-remark")) {
			return parseCMSPause(line, gcLog, false);
		}
		return parseEvent(line, gcLog);
	}

	private static int eventStartIndex(String line) {
		int gc = line.indexOf("[GC");
		int full = line.indexOf("[Full GC");
		// Returns the earlier of the two indexes, or -1 when neither occurs.
		return (gc == -1) ? full : (full == -1 ? gc : Math.min(gc, full));
	}

	private static boolean isEventStart(String line) {
		return line.contains("[GC") || line.contains("[Full GC") || line.contains("[CMS-concurrent-");
	}

	/**
	 * Joins the lines of one event until its brackets balance. Tenuring lines that HotSpot prints
	 * in the middle of a ParNew or DefNew event are parsed on the way and not joined.
	 */
	private String joinEventLines(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {
		StringBuilder line = new StringBuilder(currentLine);
		int joined = 0;
		// Stops when the brackets balance, the input ends, or MAX_JOINED_LINES lines have been
		// examined.
		while (!isBalanced(line) && iterator.hasNext() && joined++ < MAX_JOINED_LINES) {
			String next = iterator.peek();
			if (next.startsWith(DESIRED_SURVIVOR)) {
				iterator.next();
				parseTenuring(next, iterator, gcLog);
				continue;
			}
			// A line that starts its own timestamped event ends the join and is left for the next
			// call.
			if (isEventStart(next) && UniversalTimestampParser.parse(TimestampType.CLASSIC, next, gcLog) != null) {
				break;
			}
			// Continuation lines are appended as they are, without a separator or trimming.
			line.append(iterator.next());
		}
		return line.toString();
	}

	private static boolean isBalanced(CharSequence line) {
		int depth = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			}
		}
		// Extra closing brackets also count as balanced; "[GC [DefNew: 1K->0K(2K)" has depth 2 and
		// is not balanced.
		return depth <= 0;
	}

	/**
	 * A young or full collection of Serial, Parallel or ParNew/CMS, with or without details.
	 */
	private boolean parseEvent(String line, GCLog gcLog) {
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.CLASSIC, line, gcLog));

		String withoutGens = line;
		Matcher m = GEN_SIZE.matcher(line);
		// Each generation bracket is read in order, and a later bracket of the same kind
		// overwrites the earlier one.
		while (m.find()) {
			EventHeapSize size = toEventHeapSize(m.group(2), m.group(3), m.group(4));
			String gen = m.group(1).trim();
			switch (gen) {
				case "PSYoungGen": case "ASPSYoungGen": case "DefNew": case "ParNew": case "ASParNew":
					gcEvent.setYoungGenSize(size);
					break;
				case "PSPermGen": case "CMS Perm": case "Perm":
					gcEvent.setPermGenSize(size);
					break;
				case "Metaspace":
					gcEvent.setMetaSpaceSize(size);
					break;
				default:
					gcEvent.setOldGenSize(size);
					// Only CMS and ASCMS old generations mark the log as CMS; Tenured, PSOldGen
					// and ParOldGen do not.
					if (gen.contains("CMS")) {
						gcLog.setCMSGCLog(true);
					}
			}
			// Removing the generation texts leaves the whole-heap size as the first OVERALL_SIZE
			// match; in the PSYoungGen example only "65536K->12096K(251392K)" remains.
			withoutGens = withoutGens.replace(m.group(), "");
		}
		if (line.contains("ParNew")) {
			gcLog.setCMSGCLog(true);
		}
		Matcher overall = OVERALL_SIZE.matcher(withoutGens);
		if (overall.find()) {
			gcEvent.setOverallSize(toEventHeapSize(overall.group(1), overall.group(2), overall.group(3)));
		} else if (gcEvent.getYoungGenSize() != null || gcEvent.getOldGenSize() != null) {
			// Used only when no whole-heap size is printed and at least one young or old size was
			// found.
			gcEvent.saveOverallHeapSize();
		}

		// ParNew followed by a CMS collection (promotion failed, concurrent mode failure) is a full GC.
		boolean isFull = line.contains("Full GC") || line.contains("[CMS") || line.contains("[ASCMS");
		gcEvent.setGcEventType(isFull ? GCEventType.FULL : GCEventType.YOUNG);
		gcEvent.setGcTime(parseGCTime(line));
		gcEvent.saveGCTimeAsSTWTime();
		gcEvent.setGCCauseTypes(orNull(parseCauses(line)));

		// Invalid events return false and are not stored.
		if (!GCEvent.isValidEvent(gcEvent)) {
			return false;
		}
		gcLog.addGCEvent(gcEvent);
		return true;
	}

	/**
	 * The precise event duration ("0.0117256 secs]") is the real time; user and sys come from
	 * "[Times: ...]". Null when neither is present.
	 */
	static GCTime parseGCTime(String line) {
		Matcher times = TIMES.matcher(line);
		Float precise = null;
		// Secs values are searched only before the Times bracket. The last one wins because nested
		// phases print theirs first, so the Full GC example gives 0.0302361, not Tenured's
		// 0.0301459.
		int timesStart = times.find() ? times.start() : line.length();
		Matcher secs = SECS.matcher(line.substring(0, timesStart));
		while (secs.find()) {
			precise = Float.parseFloat(secs.group(1));
		}
		if (timesStart < line.length()) {
			float real = getFloatValueOf(times.group(3));
			// The real time from Times is used only when no precise duration was found.
			return new GCTime(getFloatValueOf(times.group(1)), getFloatValueOf(times.group(2)), precise != null ? precise : real);
		}
		return (precise == null) ? null : new GCTime(precise);
	}

	/**
	 * Causes in brackets ("(Allocation Failure)", "(promotion failed)") as GCCauseType names, a
	 * parent cause replaced by its more specific child when the child's text is in the line, plus
	 * any global error text found anywhere in the line.
	 */
	static List<String> parseCauses(String line) {
		// A null result from the cause parser is treated as no causes.
		List<String> causes = PostParser.copy(GCCauseParser.CLASSIC.parse(line));
		if (causes == null) {
			causes = new ArrayList<>();
		}
		for (int i = 0; i < causes.size(); i++) {
			GCCauseType type = GCCauseType.lineantValueOf(causes.get(i));
			if (type == null) {
				continue;
			}
			// Every child of the matched parent is tested against the line; when several match,
			// the last in GCCauseType order is kept.
			for (GCCauseType child : GCCauseType.values()) {
				if (child.getParentFailure() == type && containsAny(line, child.getActualErrorTexts())) {
					causes.set(i, child.name());
				}
			}
		}
		if (globalErrorTexts != null) {
			for (String text : globalErrorTexts) {
				// Each global text adds its type once, and only if PostParser.failureMap maps it
				// to a type.
				GCCauseType type = PostParser.failureMap.get(text);
				if (line.contains(text) && type != null && !causes.contains(type.name())) {
					causes.add(type.name());
				}
			}
		}
		return causes;
	}

	/**
	 * Null for no causes, since GCEvent.setGCCauseTypes stores an empty list as it is.
	 */
	static List<String> orNull(List<String> causes) {
		return causes.isEmpty() ? null : causes;
	}

	private static boolean containsAny(String line, String[] texts) {
		for (String text : texts) {
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * CMS initial mark or final remark: a pause phase of the current CMS cycle.
	 */
	private boolean parseCMSPause(String line, GCLog gcLog, boolean isInitialMark) {
		gcLog.setCMSGCLog(true);
		GCPhaseDetail phase = new GCPhaseDetail(UniversalTimestampParser.parse(TimestampType.CLASSIC, line, gcLog), parseGCTime(line));
		if (phase.getGcTime() != null) {
			// A CMS pause is entirely STW.
			phase.getGcTime().setSTWTime(phase.getGcTime().getRealTime());
		}
		Matcher m = CMS_OCCUPANCY.matcher(line);
		// "CMS-initial-mark: 10812K(87424K)] 10812K(126720K)" gives old 10812->10812 with capacity
		// 87424 and overall 10812->10812 with capacity 126720.
		if (m.find()) {
			long old = toKB(m.group(1));
			long total = toKB(m.group(3));
			phase.setOldGenSize(new EventHeapSize(old, old, toKB(m.group(2))));
			phase.setOverallSize(new EventHeapSize(total, total, toKB(m.group(4))));
		}
		// An initial mark always opens a new cycle event; a remark joins the open cycle, or opens
		// one when none is open.
		GCEvent cycle = isInitialMark ? newCMSCycle(gcLog, line) : currentCMSCycle(gcLog, line);
		if (isInitialMark) {
			cycle.getCmsDetail().setPauseInitMark(phase);
		} else {
			cycle.getCmsDetail().setPauseFinalReMark(phase);
		}
		CMSParserHelper.calibrateFromPhases(cycle);
		return true;
	}

	/**
	 * "[CMS-concurrent-mark: 0.009/0.009 secs]": the second number is the elapsed time.
	 */
	private boolean parseCMSConcurrent(String line, GCLog gcLog) {
		Matcher m = CMS_CONCURRENT.matcher(line);
		if (!m.find()) {
			return false;
		}
		gcLog.setCMSGCLog(true);
		float elapsed = Float.parseFloat(m.group(3));
		// Only text after the phase is searched, so the phase's own "secs]" is not read as a
		// duration.
		GCTime gcTime = parseGCTime(line.substring(m.end()));
		// The real time is always the elapsed value; user and sys are kept from Times when
		// present.
		gcTime = (gcTime == null) ? new GCTime(elapsed) : new GCTime(gcTime.getUserTime(), gcTime.getSysTime(), elapsed);
		gcTime.setConcurrentTime(elapsed);
		GCPhaseDetail phase = new GCPhaseDetail(UniversalTimestampParser.parse(TimestampType.CLASSIC, line, gcLog), gcTime);
		GCEvent cycle = currentCMSCycle(gcLog, line);
		CMSDetail detail = cycle.getCmsDetail();
		switch (m.group(1)) {
			case "mark": detail.setConcurrentMark(phase); break;
			case "preclean": detail.setConcurrentPreclean(phase); break;
			case "abortable-preclean": detail.setConcurrentAbortablePreClean(phase); break;
			case "sweep": detail.setConcurrentSweep(phase); break;
			case "reset": detail.setConcurrentReset(phase); break;
			// Other phase names return false.
			default: return false;
		}
		CMSParserHelper.calibrateFromPhases(cycle);
		return true;
	}

	/**
	 * The open CMS cycle: the latest CMS event whose reset phase has not been seen yet. A new one
	 * is started when there is none.
	 */
	private static GCEvent currentCMSCycle(GCLog gcLog, String line) {
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (gcEvents != null) {
			// Scans from the newest event and passes over events without CMS detail, but stops at
			// the first CMS event found, so an older unfinished cycle is never reopened.
			for (int i = gcEvents.size() - 1; i >= 0; i--) {
				CMSDetail detail = gcEvents.get(i).getCmsDetail();
				if (detail != null) {
					if (detail.getConcurrentReset() == null) {
						return gcEvents.get(i);
					}
					break;
				}
			}
		}
		return newCMSCycle(gcLog, line);
	}

	private static GCEvent newCMSCycle(GCLog gcLog, String line) {
		// The cycle event is stored at once, with no timestamp or time set here; callers add a
		// phase and then call CMSParserHelper.calibrateFromPhases.
		GCEvent gcEvent = new GCEvent();
		gcEvent.getOrCreateCMSDetail();
		gcEvent.setGCCauseTypes(orNull(parseCauses(line)));
		gcLog.addGCEvent(gcEvent);
		return gcEvent;
	}

	/**
	 * "Total time for which application threads were stopped: 0.0001234 seconds, Stopping threads
	 * took: 0.0000123 seconds"
	 */
	private static boolean parseSafePoint(String line, GCLog gcLog) {
		try {
			// The duration is the text up to the first space after the prefix, e.g. "0.0001234"; a
			// ',' decimal point is converted.
			String rest = line.substring(line.indexOf(STOPPED_TIME) + STOPPED_TIME.length());
			Double duration = Double.valueOf(rest.substring(0, rest.indexOf(' ')).replace(',', '.'));
			Double timeToSafePoint = null;
			int index = rest.indexOf(STOPPING_TIME);
			if (index != -1) {
				String stopping = rest.substring(index + STOPPING_TIME.length()).trim();
				// The time to safe point stays null when "Stopping threads took" is absent.
				timeToSafePoint = Double.valueOf(stopping.substring(0, stopping.indexOf(' ')).replace(',', '.'));
			}
			gcLog.addSafePoint(new SafePoint(duration, timeToSafePoint));
			return true;
		} catch (Exception e) {
			// Any parse failure, such as a missing space or a bad number, is logged and returns
			// false.
			s_logger.error("Failed to parse safe point: " + line + ", " + ExceptionUtil.getBriefDetails(e));
		}
		return false;
	}

	/**
	 * "Desired survivor size 1114112 bytes, new threshold 7 (max 15)" followed by "- age N: ..."
	 * lines, which are consumed from the iterator.
	 */
	static void parseTenuring(String line, PeekingIterator<String> iterator, GCLog gcLog) {
		Matcher m = SURVIVOR.matcher(line);
		if (!m.find()) {
			return;
		}
		TenuringData data = new TenuringData();
		// Bytes are divided by 1024 to get KB, so 1114112 gives 1088.0.
		data.setDesiredSurvivorSizeInKb(Long.parseLong(m.group(1)) / 1024f);
		data.setNewThreshold(Integer.valueOf(m.group(2)));
		data.setMaxThreshold(Integer.valueOf(m.group(3)));
		// All following "- age" lines are consumed; a line that does not match AGE is dropped.
		while (iterator.hasNext() && iterator.peek().trim().startsWith("- age")) {
			Matcher age = AGE.matcher(iterator.next());
			if (age.find()) {
				data.addAgeData(new AgeData(Integer.parseInt(age.group(1)), Long.parseLong(age.group(2)) / 1024f, Long.parseLong(age.group(3)) / 1024f));
			}
		}
		gcLog.addTenuringData(data);
	}

	/**
	 * "Metaspace used 3344K, capacity 4496K, committed 4864K, reserved 1056768K" belongs to the
	 * event printed just before it.
	 */
	private static boolean parseUCCR(String line, GCLog gcLog) {
		Matcher m = UCCR_PATTERN.matcher(line);
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		if (!m.find() || gcEvents == null || gcEvents.isEmpty()) {
			return false;
		}
		GCEvent last = gcEvents.get(gcEvents.size() - 1);
		// Only the first such line after an event is stored; later ones still return true.
		if (last.getMetaSpaceUCCR() == null) {
			last.setMetaSpaceUCCR(new UCCR(toKB(m.group(1)), toKB(m.group(2)), toKB(m.group(3)), toKB(m.group(4))));
		}
		return true;
	}

	static EventHeapSize toEventHeapSize(String start, String end, String allocated) {
		return new EventHeapSize(toKB(start), toKB(end), toKB(allocated));
	}

	/**
	 * "65536K", "24.0M", "0.0B" or a bare number (KB) in KB.
	 */
	static long toKB(String size) {
		String s = size.trim();
		char last = s.charAt(s.length() - 1);
		if (Character.isDigit(last)) {
			// A bare number is read as KB and truncated, so "1024.7" gives 1024.
			return (long) Float.parseFloat(s);
		}
		// The last character is the unit, and the converted value is rounded to whole KB.
		return Math.round(BytesFormatter.convertToKB(Float.parseFloat(s.substring(0, s.length() - 1)), BytesFormatter.Format.fromString(String.valueOf(last))));
	}

	/**
	 * The timestamp of the line in the classic layout (kept for callers holding only a line).
	 */
	static GCEventCalendar timestamp(String line, GCLog gcLog) {
		return UniversalTimestampParser.parse(TimestampType.CLASSIC, line, gcLog);
	}
}
