/*
 * Parses CMS logs that print concurrent-phase records inside another record. isUniqueCMSGCLog
 * detects such a log from its first 300 lines. parse untangles the lines and walks them with one
 * peeking iterator; each line goes to a fresh GCLineParser, which can look ahead and consume the
 * following lines. A failing line is logged and skipped.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser of CMS logs whose records are interleaved: a concurrent phase that ends while a ParNew or
 * CMS collection is being printed is written inside that collection's line, e.g.
 * "2.000: [GC (Allocation Failure) 2.000: [ParNew: ...]2.001: [CMS2.010: [CMS-concurrent-mark:
 * 0.1/0.2 secs] [Times: ...]" followed by " (concurrent mode failure): 80000K->60000K(87424K), ...".
 * The interleaved records are moved onto lines of their own, then every line is read by
 * GCLineParser.
 */
public class UniqueCMSParser {

	private static final Logger s_logger = LogManager.getLogger(UniqueCMSParser.class);

	private static final int LINES_TO_INVESTIGATE = 300;
	/**
	 * The lookbehind requires the record to follow directly a character that is not whitespace, a
	 * digit or a dot, such as the "S" of "[CMS". A record at a line start or after a space stays
	 * where it is. The optional date prefix and Times part move along with it.
	 */
	private static final Pattern INTERLEAVED = Pattern.compile(
			"(?<=[^\\s\\d.])((?:\\d{4}-\\d{2}-\\d{2}T[\\d:.]+[+-]\\d{4}: )?\\d+\\.\\d+: \\[CMS-concurrent-[a-z-]+: [\\d.]+/[\\d.]+ secs\\](?: \\[Times: [^\\]]*\\])?)");

	/**
	 * True when one of the first lines carries a CMS concurrent record inside another record.
	 */
	public static boolean isUniqueCMSGCLog(List<String> lines) {
		if (lines == null) {
			return false;
		}
		for (int i = 0; i < Math.min(LINES_TO_INVESTIGATE, lines.size()); i++) {
			String line = lines.get(i);
			int concurrent = line.indexOf("[CMS-concurrent-");
			int event = line.indexOf("[GC");
			// Example: "2.000: [GC ... [CMS2.010: [CMS-concurrent-mark: ..." has "[GC" before the
			// concurrent record and qualifies.
			if (concurrent != -1 && event != -1 && event < concurrent) {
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
		gcLog.setCMSGCLog(true);
		gcLog.setParserType(GCParserType.UniqueCMSParser);
		if (lines == null) {
			return gcLog;
		}
		// The iterator runs over the untangled list, so the extracted records come before the line
		// they were cut from.
		PeekingIterator<String> iterator = Iterators.peekingIterator(untangle(lines).iterator());
		while (iterator.hasNext()) {
			String line = iterator.next();
			try {
				new GCLineParser().parse(line, iterator, gcLog);
			} catch (Exception e) {
				s_logger.error("Failed to parse the line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}

	/**
	 * Each interleaved concurrent record becomes a line of its own, placed before the line it was
	 * found in.
	 */
	static List<String> untangle(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		for (String line : lines) {
			Matcher m = INTERLEAVED.matcher(line);
			StringBuilder rest = new StringBuilder();
			int last = 0;
			while (m.find()) {
				// Example: "A[CMS2.010: [CMS-concurrent-mark: 0.1/0.2 secs] tail" gives the line
				// "2.010: [CMS-concurrent-mark: 0.1/0.2 secs]" and then "A[CMS tail".
				result.add(m.group(1));
				rest.append(line, last, m.start());
				last = m.end();
			}
			// A line without a match is copied unchanged.
			rest.append(line.substring(last));
			result.add(rest.toString());
		}
		return result;
	}
}
