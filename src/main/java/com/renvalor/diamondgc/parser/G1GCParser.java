/*
 * Reads pre-unified G1 logs into a GCLog, turning each pause block and each timed
 * concurrent-marking end line into a GCEvent. parse walks the lines with a peeking iterator.
 * parseLine sends concurrent lines to parseConcurrent, gathers pause blocks with joinBlock for
 * parsePause, and passes everything else to GCLineParser, which may consume more lines from the
 * same iterator. The heap region size comes from the first line that reports it, and all sizes are
 * converted to KB through GCLineParser.toKB.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser of JDK 7/8 G1 logs, where a pause spans many lines:
 *
 * 0.558: [GC pause (G1 Evacuation Pause) (young), 0.0061920 secs]
 *    [Parallel Time: 5.1 ms, GC Workers: 4]
 *    ...
 *    [Eden: 24.0M(24.0M)->0.0B(20.0M) Survivors: 0.0B->3072.0K Heap: 24.0M(256.0M)->4132.1K(256.0M)]
 *  [Times: user=0.02 sys=0.00, real=0.01 secs]
 *
 * Every young, mixed, initial-mark, remark, cleanup, full and concurrent-marking step becomes one
 * event carrying its GCEventSubType.
 */
public class G1GCParser {

	private static final Logger s_logger = LogManager.getLogger(G1GCParser.class);

	/**
	 * Only this many leading lines are scanned by isG1GCLog.
	 */
	private static final int LINES_TO_INVESTIGATE = 300;
	/**
	 * Upper bound on the lines examined for one pause block, so a block without a Times line
	 * cannot swallow the rest of the log.
	 */
	private static final int MAX_BLOCK_LINES = 200;
	/**
	 * A number with optional decimals and an optional unit letter, e.g. 24.0M, 3072.0K or 0.0B.
	 */
	private static final String SIZE = "(\\d+(?:\\.\\d+)?[KMGB]?)";
	private static final Pattern DETAIL_SIZES = Pattern.compile("\\[Eden: " + SIZE + "\\(" + SIZE + "\\)->" + SIZE + "\\(" + SIZE + "\\) Survivors: " + SIZE
			+ "->" + SIZE + " Heap: " + SIZE + "\\(" + SIZE + "\\)->" + SIZE + "\\(" + SIZE + "\\)\\]");
	private static final Pattern METASPACE = Pattern.compile("\\[(?:Metaspace|Perm): " + SIZE + "->" + SIZE + "\\(" + SIZE + "\\)\\]");
	/**
	 * The before size may carry any bracketed text, such as a capacity or a percentage; the after
	 * capacity is optional, so group 3 may be null.
	 */
	private static final Pattern GEN_SIZE_STRING = Pattern.compile(SIZE + "(?:\\([^)]*\\))?->" + SIZE + "(?:\\(" + SIZE + "\\))?");
	private static final Pattern REGION_SIZE = Pattern.compile("region size (\\d+)([KMG])");
	private static final Pattern CONCURRENT_END = Pattern.compile("\\[GC concurrent-(root-region-scan|mark)-end, (\\d+\\.\\d+) secs\\]");

	/**
	 * True when one of the first lines is a classic G1 event ("[GC pause", "[GC remark", ...).
	 */
	public static boolean isG1GCLog(List<String> lines) {
		if (lines == null) {
			return false;
		}
		for (int i = 0; i < Math.min(LINES_TO_INVESTIGATE, lines.size()); i++) {
			String line = lines.get(i);
			if (line.contains("[GC pause") || line.contains("[GC remark") || line.contains("[GC concurrent-") || line.contains("[GC cleanup")) {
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
		gcLog.setG1GCLog(true);
		gcLog.setParserType(GCParserType.G1GCParser);
		if (lines == null) {
			return gcLog;
		}
		PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
		while (iterator.hasNext()) {
			String line = iterator.next();
			// A failing line is logged and skipped; the iterator may already have advanced past
			// the lines joined for it.
			try {
				parseLine(line, iterator, gcLog);
			} catch (Exception e) {
				s_logger.error("Failed to parse the line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}

	private void parseLine(String line, PeekingIterator<String> iterator, GCLog gcLog) {
		// Checked only while the size is still 0, so the first reported value is kept.
		if (gcLog.getHeapRegionSize() == 0) {
			Matcher m = REGION_SIZE.matcher(line);
			if (m.find()) {
				gcLog.setHeapRegionSize(getProcessedSizeInKB(m.group(1) + m.group(2)));
			}
		}
		// Concurrent lines contain "[GC", so they must be caught here; otherwise GCLineParser
		// would treat them as event starts.
		if (line.contains("[GC concurrent-")) {
			parseConcurrent(line, gcLog);
			return;
		}
		if (line.contains("[GC pause") || line.contains("[Full GC") || line.contains("[GC remark") || line.contains("[GC cleanup")) {
			parsePause(joinBlock(line, iterator, gcLog), gcLog);
			return;
		}
		// Safe points, tenuring distributions and string deduplication are written as in the
		// classic layout.
		new GCLineParser().parse(line, iterator, gcLog);
	}

	/**
	 * The pause line and its detail lines, up to and including "[Times: ...]" or until the next
	 * event starts.
	 */
	private String joinBlock(String first, PeekingIterator<String> iterator, GCLog gcLog) {
		StringBuilder block = new StringBuilder(first);
		int count = 0;
		// Ends once the joined text holds "[Times:", the input runs out, or MAX_BLOCK_LINES lines
		// have been examined.
		while (!block.toString().contains("[Times:") && iterator.hasNext() && count++ < MAX_BLOCK_LINES) {
			String next = iterator.peek();
			// A following line that has a classic timestamp and starts a new GC event closes the
			// block without being consumed, so the next round of parse reads it.
			if (UniversalTimestampParser.parse(TimestampType.CLASSIC, next, gcLog) != null && next.contains("[")
					&& (next.contains("[GC") || next.contains("[Full GC"))) {
				break;
			}
			// Tenuring output printed inside a pause is parsed on its own and kept out of the
			// block.
			if (next.startsWith(GCLineParser.DESIRED_SURVIVOR)) {
				iterator.next();
				GCLineParser.parseTenuring(next, iterator, gcLog);
				continue;
			}
			// Detail lines are trimmed and joined with a space, so the patterns can match across
			// the former line breaks.
			block.append(' ').append(iterator.next().trim());
		}
		return block.toString();
	}

	private void parsePause(String block, GCLog gcLog) {
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.CLASSIC, block, gcLog));
		// head excludes the Times part, so size and cause matching ignore it, while time parsing
		// still uses the full block.
		String head = block.contains("[Times:") ? block.substring(0, block.indexOf("[Times:")) : block;

		if (block.contains("[Full GC")) {
			gcEvent.setGcEventType(GCEventType.FULL);
			gcEvent.setGCEventSubType(GCEventSubType.FULL_GC);
		} else if (block.contains("[GC remark")) {
			gcEvent.setGcEventType(GCEventType.OTHER);
			gcEvent.setGCEventSubType(GCEventSubType.G1_REMARK);
		} else if (block.contains("[GC cleanup")) {
			gcEvent.setGcEventType(GCEventType.OTHER);
			gcEvent.setGCEventSubType(GCEventSubType.CLEANUP);
		} else {
			gcEvent.setGcEventType(GCEventType.YOUNG);
			// Only the text up to the first ']' is checked, which is the header line; e.g. "0.558:
			// [GC pause (G1 Evacuation Pause) (young), 0.0061920 secs" gives YOUNG_GC.
			String firstLine = head.contains("]") ? head.substring(0, head.indexOf(']')) : head;
			if (firstLine.contains("(initial-mark)")) {
				gcEvent.setGCEventSubType(GCEventSubType.INITIAL_MARK);
			} else if (firstLine.contains("(mixed)")) {
				gcEvent.setGCEventSubType(GCEventSubType.MIXED_GC);
			} else {
				gcEvent.setGCEventSubType(GCEventSubType.YOUNG_GC);
			}
		}

		// Group 2, the Eden capacity before, and group 8, the heap capacity before, are matched
		// but not used.
		Matcher m = DETAIL_SIZES.matcher(block);
		if (m.find()) {
			long edenBefore = GCLineParser.toKB(m.group(1));
			long edenAfter = GCLineParser.toKB(m.group(3));
			long edenCapacityAfter = GCLineParser.toKB(m.group(4));
			long survivorBefore = GCLineParser.toKB(m.group(5));
			long survivorAfter = GCLineParser.toKB(m.group(6));
			long heapBefore = GCLineParser.toKB(m.group(7));
			long heapAfter = GCLineParser.toKB(m.group(9));
			long heapCapacityAfter = GCLineParser.toKB(m.group(10));
			// The survivor line shows no capacity, so survivorAfter is added to the Eden capacity
			// to form the young capacity.
			EventHeapSize young = new EventHeapSize(edenBefore + survivorBefore, edenAfter + survivorAfter, edenCapacityAfter + survivorAfter);
			gcEvent.setYoungGenSize(young);
			// Old sizes are heap minus young; e.g. Eden 24576K->0K(20480K), Survivors 0K->3072K
			// and Heap 24576K->4132K(262144K) give young 24576->3072 with capacity 23552 and old
			// 0->1060 with capacity 238592.
			gcEvent.setOldGenSize(new EventHeapSize(heapBefore - young.getStartHeapSize(), heapAfter - young.getEndHeapSize(),
					heapCapacityAfter - young.getAllocatedSize()));
			gcEvent.setOverallSize(new EventHeapSize(heapBefore, heapAfter, heapCapacityAfter));
		} else {
			// Without detail lines, Metaspace or Perm brackets are removed first so the first size
			// match is the heap, e.g. "24M->4M(256M)".
			Matcher overall = GEN_SIZE_STRING.matcher(head.replaceAll("\\[(Metaspace|Perm): [^\\]]*\\]", ""));
			if (overall.find()) {
				gcEvent.setOverallSize(toEventHeapSize(overall));
			}
		}
		Matcher meta = METASPACE.matcher(block);
		if (meta.find()) {
			gcEvent.setMetaSpaceSize(GCLineParser.toEventHeapSize(meta.group(1), meta.group(2), meta.group(3)));
		}

		gcEvent.setGcTime(GCLineParser.parseGCTime(block));
		gcEvent.saveGCTimeAsSTWTime();
		// Splitting at ", " followed by a digit keeps only the header before the duration, so
		// "(young), 0.0061920 secs" stops before the time.
		List<String> causes = GCLineParser.parseCauses(head.split(", \\d")[0]);
		// The young, mixed and initial-mark tags are collection kinds already kept in the subtype,
		// not causes.
		causes.removeIf(c -> c.equals("young") || c.equals("mixed") || c.equals("initial-mark"));
		if (head.contains("to-space exhausted") || head.contains("to-space overflow")) {
			// An evacuation failure replaces the plain evacuation-pause cause and is added once if
			// no such cause is present.
			causes.replaceAll(c -> c.equals("G1_EVACUATION_PAUSE") ? "EVACUATION_FAILURE" : c);
			if (!causes.contains("EVACUATION_FAILURE")) {
				causes.add("EVACUATION_FAILURE");
			}
		}
		gcEvent.setGCCauseTypes(GCLineParser.orNull(causes));

		// Events that fail GCEvent.isG1GCEventValid are dropped without logging.
		if (GCEvent.isG1GCEventValid(gcEvent)) {
			gcLog.addGCEvent(gcEvent);
		}
	}

	/**
	 * "[GC concurrent-mark-end, 0.0140000 secs]" and "[GC concurrent-root-region-scan-end, ...]";
	 * the start and cleanup lines carry no time and are skipped.
	 */
	private void parseConcurrent(String line, GCLog gcLog) {
		// Start lines and other concurrent lines do not match and produce no event.
		Matcher m = CONCURRENT_END.matcher(line);
		if (!m.find()) {
			return;
		}
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.CLASSIC, line, gcLog));
		gcEvent.setGcEventType(GCEventType.OTHER);
		// Anything other than mark is root-region-scan, the only other alternative the pattern
		// allows.
		gcEvent.setGCEventSubType("mark".equals(m.group(1)) ? GCEventSubType.G1_CONCURRENT_MARK : GCEventSubType.G1_CONCURRENT_REGION_SCAN);
		gcEvent.setGcTime(new GCTime(Float.parseFloat(m.group(2))));
		// The whole duration counts as concurrent time, unlike pauses, whose time is saved as STW
		// time.
		gcEvent.saveGCTimeAsConcurrentTime();
		gcLog.addGCEvent(gcEvent);
	}

	private static EventHeapSize toEventHeapSize(Matcher m) {
		// A missing after capacity (group 3) gives a null capacity rather than 0.
		return new EventHeapSize(GCLineParser.toKB(m.group(1)), GCLineParser.toKB(m.group(2)), m.group(3) != null ? GCLineParser.toKB(m.group(3)) : null);
	}

	/**
	 * "378M->381M(512M)" (also "14M(1%)->4M(0%)" and "24.0M(24.0M)->0.0B(20.0M)") as sizes in KB;
	 * null when the text holds no such size.
	 */
	public static EventHeapSize parseGenSizeString(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = GEN_SIZE_STRING.matcher(text);
		return m.find() ? toEventHeapSize(m) : null;
	}

	/**
	 * "12M", "1.5G", "3072.0K", "0.0B" or "47MB" in KB; a bare number is taken as KB.
	 */
	public static long getProcessedSizeInKB(String size) {
		String s = size.trim();
		// A two-letter unit such as MB loses its B, so "47MB" becomes "47M", while "0.0B" keeps
		// its B because a digit precedes it. Uppercasing then makes "1.5g" read like "1.5G".
		if (s.length() > 2 && (s.endsWith("B") || s.endsWith("b")) && Character.isLetter(s.charAt(s.length() - 2))) {
			s = s.substring(0, s.length() - 1);
		}
		return GCLineParser.toKB(s.toUpperCase());
	}
}
