/*
 * Parses JDK 9+ unified GC logs in two passes. First, each raw line becomes a Line, with its
 * timestamp, gc or safepoint tags and undecorated message. Lines not tied to a GC id (collector,
 * region size, safe points, stalls, string dedup) are handled at once by parseOtherLine. The rest
 * are filed by parseGroupLine into a Group per GC id, as pause and concurrent steps plus
 * generation, metaspace, humongous and cpu figures. After all lines are read, buildEvents turns
 * each group into events, which subclasses override. G1 region counts are converted to KB using
 * the region size found during the first pass.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.SafePoint;
import com.renvalor.diamondgc.entity.SimpleEvent;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.entity.g1.G1EventHeapSize;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base parser of JDK 9+ unified logging (-Xlog:gc, -Xlog:gc*). Lines are grouped by their GC id
 * ("GC(12)"); each group's summary lines ("Pause Young (Normal) (G1 Evacuation Pause) 13M->3M(64M)
 * 1.544ms", "Concurrent Mark Cycle 12.3ms") become events, completed by the group's heap, metaspace
 * and cpu lines when the log has them. Subclasses turn a group into events their own way.
 */
public class Java9GCParser {

	private static final Logger s_logger = LogManager.getLogger(Java9GCParser.class);

	/**
	 * A size with optional decimals and unit, e.g. "13M", "1.5G" or "512K".
	 */
	protected static final String SIZE = "\\d+(?:\\.\\d+)?[KMGTB]?";
	/**
	 * Group 1 is every leading bracketed decoration, e.g. "[0.026s][info][gc]"; group 2 is the
	 * rest of the line.
	 */
	private static final Pattern DECORATIONS = Pattern.compile("^((?:\\[[^\\]]*\\])+)\\s?(.*)$");
	private static final Pattern GC_ID = Pattern.compile("^GC\\((\\d+)\\)\\s+(.*)$");
	/**
	 * For "Pause Young (Normal) (G1 Evacuation Pause) 13M->3M(64M) 1.544ms", group 1 is "Pause
	 * Young (Normal) (G1 Evacuation Pause)", group 2 is "13M->3M(64M)" and group 3 is "1.544"; the
	 * time is optional and so are percentages after each size.
	 */
	private static final Pattern SUMMARY = Pattern.compile("^((?:Pause|Garbage Collection|Major Collection|Minor Collection)(?: .*?)?) ("
			+ SIZE + "(?:\\(\\d+%\\))?->" + SIZE + "(?:\\(\\d+%\\))?(?:\\(" + SIZE + "\\))?)(?: (\\d+(?:\\.\\d+)?)ms)?$");
	/**
	 * The name may hold no digits, e.g. "Concurrent Mark Cycle 12.3ms" gives "Concurrent Mark
	 * Cycle" and "12.3"; a phase whose name contains a digit does not match.
	 */
	private static final Pattern TIMED_PHASE = Pattern.compile("^((?:Pause|Concurrent) [^\\d]+?) (\\d+(?:\\.\\d+)?)ms$");
	/**
	 * Accepts either a dot or a comma as the decimal separator.
	 */
	private static final Pattern CPU = Pattern.compile("User=(\\d+[.,]\\d+)s Sys=(\\d+[.,]\\d+)s Real=(\\d+[.,]\\d+)s");
	private static final Pattern GEN = Pattern.compile("^(PSYoungGen|DefNew|ParNew|ParOldGen|PSOldGen|Tenured|CMS|Metaspace|Perm): (\\S+->\\S+)");
	/**
	 * Region counts before and after, e.g. "Eden regions: 5->0(10)", with an optional target count
	 * in group 4.
	 */
	private static final Pattern REGIONS = Pattern.compile("^(Eden|Survivor|Old|Humongous) regions: (\\d+)->(\\d+)(?:\\((\\d+)\\))?");
	private static final Pattern REGION_SIZE = Pattern.compile("Heap [Rr]egion [Ss]ize: (\\d+[KMG])");
	private static final Pattern ALLOCATION_STALL = Pattern.compile("Allocation Stall \\(.*\\) (\\d+(?:\\.\\d+)?)ms");
	/**
	 * Both durations are in nanoseconds.
	 */
	private static final Pattern SAFEPOINT = Pattern.compile("Reaching safepoint: (\\d+) ns, .*Total: (\\d+) ns");
	/**
	 * Bracketed words that name the kind of G1 collection rather than what caused it.
	 */
	private static final List<String> NOT_CAUSES = Arrays.asList("Normal", "Concurrent Start", "Prepare Mixed", "Mixed", "Young");

	/**
	 * One message of the log: its timestamp, tags ("gc", "gc,heap", ...) and text without the
	 * decorations.
	 */
	protected static class Line {
		public GCEventCalendar when;
		/**
		 * Lines with no gc or safepoint decoration keep this default, so undecorated logs are
		 * treated as plain gc lines.
		 */
		public String tags = "gc";
		public String message;
		public String raw;
	}

	/**
	 * A pause or concurrent step summarised on one line.
	 */
	protected static class Step {
		public String name;
		public String message;
		public GCEventCalendar when;
		public EventHeapSize size;
		/**
		 * Seconds; null when the line gave no time.
		 */
		public Float seconds;
	}

	/**
	 * Everything logged for one GC id.
	 */
	protected static class Group {
		public int id;
		/**
		 * Steps are kept in log order.
		 */
		public List<Step> pauses = new ArrayList<>();
		public List<Step> concurrents = new ArrayList<>();
		public EventHeapSize youngGenSize;
		public EventHeapSize oldGenSize;
		public EventHeapSize metaSpaceSize;
		public EventHeapSize humongousSize;
		public GCTime cpuTime;
	}

	/**
	 * Never null; an empty GCLog for empty input.
	 */
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.getParserType(getClass().getName()));
		gcLog.setUnifiedGCLog(true);
		if (lines == null) {
			return gcLog;
		}
		// Insertion order keeps the groups in the order their ids first appear, so events are
		// built in log order, and every line of a reused id merges into one group.
		Map<Integer, Group> groups = new LinkedHashMap<>();
		// The peeking iterator lets the helpers called from parseOtherLine consume lines that
		// follow the current one.
		PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
		while (iterator.hasNext()) {
			String raw = iterator.next();
			try {
				Line line = toLine(raw, gcLog);
				// Lines without a GC id are tried first; only those not claimed there reach the
				// grouping step.
				if (!parseOtherLine(line, iterator, gcLog)) {
					parseGroupLine(line, groups);
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse the line: " + raw + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		// Building waits until every line is read, because lines of different GC ids can
		// interleave.
		for (Group group : groups.values()) {
			try {
				buildEvents(group, gcLog);
			} catch (Exception e) {
				s_logger.error("Failed to build the events of GC(" + group.id + "): " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}

	protected Line toLine(String raw, GCLog gcLog) {
		Line line = new Line();
		line.raw = raw;
		line.when = UniversalTimestampParser.parse(TimestampType.UNIFIED, raw, gcLog);
		Matcher m = DECORATIONS.matcher(raw);
		if (m.matches()) {
			line.message = m.group(2).trim();
			// The outer brackets are stripped and the rest split on "][", e.g.
			// "[0.026s][info][gc,heap ]" gives "0.026s", "info" and "gc,heap "; if several
			// decorations qualify, the last one wins.
			for (String decoration : m.group(1).substring(1, m.group(1).length() - 1).split("\\]\\[")) {
				String d = decoration.trim();
				if (d.equals("gc") || d.startsWith("gc,") || d.equals("safepoint") || d.startsWith("safepoint,")) {
					// Spaces are removed because unified logging pads tags, as in "gc,heap ".
					line.tags = d.replace(" ", "");
				}
			}
		} else {
			line.message = raw.trim();
		}
		return line;
	}

	/**
	 * Lines outside any GC id: collector name, region size, safe points, allocation stalls and
	 * string deduplication. Returns true when the line was one of them.
	 */
	protected boolean parseOtherLine(Line line, PeekingIterator<String> iterator, GCLog gcLog) {
		String message = line.message;
		if (message.startsWith("Using G1")) {
			gcLog.setG1GCLog(true);
			return true;
		}
		Matcher m = REGION_SIZE.matcher(message);
		if (m.find()) {
			// Stored in KB; regionSizes relies on this value when converting region counts.
			gcLog.setHeapRegionSize(G1GCParser.getProcessedSizeInKB(m.group(1)));
			return true;
		}
		if (message.contains(GCLineParser.STOPPED_TIME)) {
			// The delegate's result says whether it claimed the line.
			return new GCLineParser().parse(message, iterator, gcLog);
		}
		m = SAFEPOINT.matcher(message);
		if (m.find()) {
			// Nanoseconds to seconds, e.g. "Reaching safepoint: 1500 ns, ... Total: 30000 ns"
			// gives a total of 0.00003 and a reaching time of 0.0000015.
			gcLog.addSafePoint(new SafePoint(Long.parseLong(m.group(2)) / 1e9, Long.parseLong(m.group(1)) / 1e9));
			return true;
		}
		m = ALLOCATION_STALL.matcher(message);
		if (m.find()) {
			gcLog.addAllocationStall(new SimpleEvent(line.when, new GCTime(Float.parseFloat(m.group(1)) / 1000)));
			return true;
		}
		// Checked last, so the patterns above take precedence over the stringdedup tag.
		if (line.tags.contains("stringdedup")) {
			G1StringDedupParser.parse(line.raw, iterator, gcLog);
			return true;
		}
		return false;
	}

	protected void parseGroupLine(Line line, Map<Integer, Group> groups) {
		Matcher m = GC_ID.matcher(line.message);
		// Messages without a "GC(n)" prefix are dropped here.
		if (!m.matches()) {
			return;
		}
		int id = Integer.parseInt(m.group(1));
		String message = m.group(2).trim();
		Group group = groups.computeIfAbsent(id, k -> {
			Group g = new Group();
			g.id = k;
			return g;
		});

		// Summaries and timed phases are taken only from lines tagged plain gc or gc,phases; other
		// tags go on to the cpu, generation and region checks.
		if (line.tags.equals("gc") || line.tags.equals("gc,phases")) {
			Matcher summary = SUMMARY.matcher(message);
			if (summary.matches()) {
				// The step name keeps its bracketed causes, which stepEvent later extracts from
				// the message.
				Step step = step(summary.group(1), message, line.when, summary.group(3));
				step.size = G1GCParser.parseGenSizeString(summary.group(2));
				group.pauses.add(step);
				return;
			}
			Matcher timed = TIMED_PHASE.matcher(message);
			if (timed.matches()) {
				Step step = step(timed.group(1).trim(), message, line.when, timed.group(2));
				(step.name.startsWith("Pause") ? group.pauses : group.concurrents).add(step);
				return;
			}
		}
		Matcher cpu = CPU.matcher(message);
		// The cpu line may carry any tag, and a later cpu line in the same group replaces an
		// earlier one.
		if (cpu.find()) {
			group.cpuTime = new GCTime(GCLineParser.getFloatValueOf(cpu.group(1)), GCLineParser.getFloatValueOf(cpu.group(2)),
					GCLineParser.getFloatValueOf(cpu.group(3)));
			return;
		}
		Matcher gen = GEN.matcher(message);
		if (gen.find()) {
			EventHeapSize size = G1GCParser.parseGenSizeString(gen.group(2));
			switch (gen.group(1)) {
				// Young-generation names go to young, Metaspace and Perm to metaspace, and
				// everything else (ParOldGen, PSOldGen, Tenured, CMS) to old.
				case "PSYoungGen": case "DefNew": case "ParNew": group.youngGenSize = size; break;
				case "Metaspace": case "Perm": group.metaSpaceSize = size; break;
				default: group.oldGenSize = size;
			}
			return;
		}
		Matcher regions = REGIONS.matcher(message);
		if (regions.find()) {
			// Counts before, after and target; without a target the after count is used as the
			// capacity.
			G1EventHeapSize size = new G1EventHeapSize(Integer.parseInt(regions.group(2)), Integer.parseInt(regions.group(3)),
					regions.group(4) != null ? Integer.parseInt(regions.group(4)) : Integer.parseInt(regions.group(3)));
			switch (regions.group(1)) {
				case "Eden": case "Survivor":
					// Eden and Survivor are summed into one young size, e.g. Eden 5->0(10) plus
					// Survivor 1->2(2) gives 6->2(12).
					group.youngGenSize = (group.youngGenSize == null) ? size : GCUtil.add((G1EventHeapSize) group.youngGenSize, size);
					break;
				// Old replaces any earlier old size; the default branch is Humongous.
				case "Old": group.oldGenSize = size; break;
				default: group.humongousSize = size;
			}
		}
	}

	private static Step step(String name, String message, GCEventCalendar when, String ms) {
		Step step = new Step();
		step.name = name;
		step.message = message;
		step.when = when;
		// Milliseconds to seconds, or null when the line had no time.
		step.seconds = (ms != null) ? Float.parseFloat(ms) / 1000 : null;
		return step;
	}

	/**
	 * Default: one event per pause (young, mixed, full, remark, cleanup) and one per concurrent
	 * cycle, the group's generation sizes and cpu time going to its single young or full pause.
	 */
	protected void buildEvents(Group group, GCLog gcLog) {
		// Converted first, so region counts are already KB sizes when they are copied onto events.
		regionSizes(group, gcLog);
		for (Step pause : group.pauses) {
			GCEvent gcEvent = stepEvent(pause);
			boolean isFull = pause.name.startsWith("Pause Full");
			if (isFull) {
				gcEvent.setGcEventType(GCEventType.FULL);
				gcEvent.setGCEventSubType(GCEventSubType.FULL_GC);
			} else if (pause.name.startsWith("Pause Remark")) {
				gcEvent.setGcEventType(GCEventType.OTHER);
				gcEvent.setGCEventSubType(GCEventSubType.G1_REMARK);
			} else if (pause.name.startsWith("Pause Cleanup")) {
				gcEvent.setGcEventType(GCEventType.OTHER);
				gcEvent.setGCEventSubType(GCEventSubType.CLEANUP);
			} else {
				gcEvent.setGcEventType(GCEventType.YOUNG);
				if (pause.name.contains("Concurrent Start") || pause.name.startsWith("Pause Initial Mark")) {
					gcEvent.setGCEventSubType(GCEventSubType.INITIAL_MARK);
				} else if (pause.name.contains("Mixed") && !pause.name.contains("Prepare Mixed")) {
					gcEvent.setGCEventSubType(GCEventSubType.MIXED_GC);
				} else {
					gcEvent.setGCEventSubType(GCEventSubType.YOUNG_GC);
				}
			}
			// Because every pause that is not full, remark or cleanup is young, this withholds the
			// group sizes only from a remark or cleanup that shares its group with other pauses.
			if (group.pauses.size() == 1 || isFull || gcEvent.getGcEventType() == GCEventType.YOUNG) {
				applyGroupSizes(group, gcEvent);
			}
			// The wall time becomes stop-the-world time before the event is evaluated.
			gcEvent.saveGCTimeAsSTWTime();
			gcLog.evaluateAndAddGCEvent(gcEvent);
		}
		for (Step concurrent : group.concurrents) {
			// Only whole cycles, e.g. "Concurrent Mark Cycle", become events; the individual
			// sub-phases are skipped.
			if (!concurrent.name.endsWith("Cycle")) {
				continue;
			}
			GCEvent gcEvent = stepEvent(concurrent);
			gcEvent.setGcEventType(GCEventType.OTHER);
			gcEvent.setGCEventSubType(GCEventSubType.G1_CONCURRENT_MARK);
			gcEvent.saveGCTimeAsConcurrentTime();
			gcLog.evaluateAndAddGCEvent(gcEvent);
		}
	}

	/**
	 * An event with the step's time, size, timestamp and causes.
	 */
	protected GCEvent stepEvent(Step step) {
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(step.when);
		gcEvent.setOverallSize(step.size);
		// Without a time the event is added with no GCTime.
		if (step.seconds != null) {
			gcEvent.setGcTime(new GCTime(step.seconds));
		}
		gcEvent.setGCCauseTypes(causes(step.message));
		return gcEvent;
	}

	/**
	 * The causes in brackets, without G1's young-collection kinds such as "(Normal)"; null for none.
	 */
	protected static List<String> causes(String message) {
		// E.g. "Pause Young (Normal) (G1 Evacuation Pause)" keeps only "G1 Evacuation Pause".
		List<String> causes = GCLineParser.parseCauses(message);
		causes.removeIf(NOT_CAUSES::contains);
		return GCLineParser.orNull(causes);
	}

	protected static void applyGroupSizes(Group group, GCEvent gcEvent) {
		gcEvent.setYoungGenSize(group.youngGenSize);
		gcEvent.setOldGenSize(group.oldGenSize);
		gcEvent.setMetaSpaceSize(group.metaSpaceSize);
		gcEvent.setHumongousSize(group.humongousSize);
		// The real time comes from the step and the user and system times from the group's cpu
		// line; nothing is merged when the event has no time.
		if (group.cpuTime != null && gcEvent.getGcTime() != null) {
			gcEvent.setGcTime(new GCTime(group.cpuTime.getUserTime(), group.cpuTime.getSysTime(), gcEvent.getGcTime().getRealTime()));
		}
	}

	/**
	 * G1 region counts become sizes once the region size is known; old gen's capacity is what the
	 * heap holds beyond young gen.
	 */
	private static void regionSizes(Group group, GCLog gcLog) {
		long regionSize = gcLog.getHeapRegionSize();
		// Null sizes and sizes from non-region lines fail the instanceof check; without a known
		// region size the counts stay unconverted.
		for (EventHeapSize size : Arrays.asList(group.youngGenSize, group.oldGenSize, group.humongousSize)) {
			if (size instanceof G1EventHeapSize && regionSize > 0) {
				((G1EventHeapSize) size).computeRegionSize(regionSize);
			}
		}
		// Old capacity is the first pause's heap capacity minus young capacity, e.g. 65536 KB
		// minus 10240 KB gives 55296 KB; this runs only when every one of those values is present.
		if (group.oldGenSize instanceof G1EventHeapSize && group.youngGenSize != null && group.youngGenSize.getAllocatedSize() != null
				&& !group.pauses.isEmpty() && group.pauses.get(0).size != null && group.pauses.get(0).size.getAllocatedSize() != null) {
			group.oldGenSize.setAllocatedSize(group.pauses.get(0).size.getAllocatedSize() - group.youngGenSize.getAllocatedSize());
		}
	}
}
