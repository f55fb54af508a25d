/*
 * Turns jstat -gc or -gcutil output into a GCLog. The latest header line names the columns, and
 * each data row of matching width becomes a Sample in JStatMetrics. Each row is compared with the
 * row before it under the same header, and addEvent derives at most one young and one full event
 * from the growth of the counters. The size helper adds up the -gc usage columns into before,
 * after and capacity values.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JStatMetrics;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser of "jstat -gc" and "jstat -gcutil" samples (with or without -t). Every sample goes into
 * JStatMetrics; between two samples, young and full collections that happened (YGC, FGC grew)
 * become one young and one full event whose time is the growth of YGCT and FGCT. With -gc the
 * sizes (KB) before and after are the two samples' usage; -gcutil gives only percentages.
 */
public class JStatParser {

	private static final Logger s_logger = LogManager.getLogger(JStatParser.class);

	/**
	 * A jstat header is expected among the first few lines.
	 */
	private static final int LINES_TO_INVESTIGATE = 20;

	/**
	 * True when one of the first lines is a jstat header (YGC, YGCT, FGC and GCT columns).
	 */
	public static boolean isJStatData(List<String> lines) {
		if (lines == null) {
			return false;
		}
		for (int i = 0; i < Math.min(LINES_TO_INVESTIGATE, lines.size()); i++) {
			List<String> columns = Arrays.asList(lines.get(i).trim().split("\\s+"));
			if (columns.contains("YGC") && columns.contains("YGCT") && columns.contains("FGC") && columns.contains("GCT")) {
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
		gcLog.setParserType(GCParserType.JStatParser);
		if (lines == null) {
			return gcLog;
		}
		JStatMetrics metrics = new JStatMetrics();
		List<String> columns = null;
		JStatMetrics.Sample previous = null;
		for (String line : lines) {
			try {
				String[] tokens = line.trim().split("\\s+");
				// Blank lines are skipped; checked after the split, which still yields one empty
				// token for such a line.
				if (line.trim().isEmpty()) {
					continue;
				}
				if (Arrays.asList(tokens).contains("YGC")) {
					// Only a header with different columns breaks the chain; a repeated identical
					// header keeps the previous sample, so counters keep being compared across it.
					if (!Arrays.asList(tokens).equals(columns)) {
						previous = null;
					}
					columns = Arrays.asList(tokens);
					continue;
				}
				// Rows before any header, or with a token count that differs from the header's,
				// are skipped.
				if (columns == null || tokens.length != columns.size()) {
					continue;
				}
				List<Float> values = new ArrayList<>();
				for (String token : tokens) {
					// A "-" column counts as 0.
					values.add("-".equals(token) ? 0f : GCLineParser.getFloatValueOf(token));
				}
				JStatMetrics.Sample sample = new JStatMetrics.Sample(columns, values);
				metrics.addSample(sample);
				if (previous != null) {
					// Several collections between two samples collapse into one event, e.g. YGC
					// 10→13 with YGCT 0.50→0.62 gives one young event of 0.12 s.
					addEvent(gcLog, previous, sample, "YGC", "YGCT", GCEventType.YOUNG);
					addEvent(gcLog, previous, sample, "FGC", "FGCT", GCEventType.FULL);
				}
				previous = sample;
			} catch (Exception e) {
				s_logger.error("Failed to parse the line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		gcLog.setJstatMetrics(metrics);
		return gcLog;
	}

	private static void addEvent(GCLog gcLog, JStatMetrics.Sample before, JStatMetrics.Sample after, String count, String time, GCEventType type) {
		// No growth, or a counter that went down, produces no event.
		if (after.get(count) <= before.get(count)) {
			return;
		}
		GCEvent gcEvent = new GCEvent();
		gcEvent.setGcEventType(type);
		// The Timestamp column is present only in -t output; otherwise the event has no timestamp.
		if (after.has("Timestamp")) {
			gcEvent.setWhen(UniversalTimestampParser.relative(after.get("Timestamp"), gcLog));
		}
		// Clamped at 0, so a time counter that dropped never gives a negative time.
		GCTime gcTime = new GCTime(Math.max(0f, after.get(time) - before.get(time)));
		gcEvent.setGcTime(gcTime);
		gcEvent.saveGCTimeAsSTWTime();
		// EU (eden used in KB) is a -gc column; -gcutil rows have only percentages, so their
		// events carry time but no sizes.
		if (after.has("EU")) {
			gcEvent.setYoungGenSize(size(before, after, new String[] {"S0U", "S1U", "EU"}, new String[] {"S0C", "S1C", "EC"}));
			gcEvent.setOldGenSize(size(before, after, new String[] {"OU"}, new String[] {"OC"}));
			gcEvent.setMetaSpaceSize(size(before, after, new String[] {"MU"}, new String[] {"MC"}));
			gcEvent.setOverallSize(size(before, after, new String[] {"S0U", "S1U", "EU", "OU"}, new String[] {"S0C", "S1C", "EC", "OC"}));
		}
		gcLog.addGCEvent(gcEvent);
	}

	/**
	 * Start sums the used columns of the earlier sample, end sums those of the later one, and
	 * capacity is taken from the later sample alone; all are truncated to long, e.g. S0U 0, S1U
	 * 512.5 and EU 2048 give a young start of 2560.
	 */
	private static EventHeapSize size(JStatMetrics.Sample before, JStatMetrics.Sample after, String[] used, String[] capacity) {
		float start = 0;
		float end = 0;
		float allocated = 0;
		for (String column : used) {
			start += before.get(column);
			end += after.get(column);
		}
		for (String column : capacity) {
			allocated += after.get(column);
		}
		return new EventHeapSize((long) start, (long) end, (long) allocated);
	}
}
