/*
 * Cleans raw lines before a parser sees them and can trim them to a time window. parse first
 * normalises every line. With both a filter and a parser type, it reads each line's timestamp with
 * UniversalTimestampParser in the parser type's TimestampType, passing no GCLog, so an uptime
 * counts from the epoch. Any failure while filtering returns the normalised, unfiltered lines.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Prepares raw log lines for a parser: drops blank lines, carriage returns and byte-order marks,
 * and keeps only the lines inside the time filter's window.
 */
public class PreParser {

	private static final Logger s_logger = LogManager.getLogger(PreParser.class);

	/**
	 * Never returns null. Without a filter, or for a parser type whose timestamps are unknown, every
	 * non-blank line is kept. With a filter, a line without a timestamp of its own follows the
	 * decision of the last timestamped line before it, and lines before the first timestamp (the
	 * log's header) are kept.
	 */
	public static List<String> parse(List<String> lines, GCParserType parserType, TimeFilterInput tf) {
		List<String> result = new ArrayList<>();
		if (lines == null) {
			return result;
		}
		for (String line : lines) {
			String normalised = normalise(line);
			if (normalised != null) {
				result.add(normalised);
			}
		}
		if (tf == null || parserType == null) {
			return result;
		}
		try {
			return filter(result, parserType.getTimestampType(), tf);
		} catch (Exception e) {
			s_logger.error("Failed to apply the time filter " + tf + ": " + ExceptionUtil.getDetails(e));
		}
		return result;
	}

	private static String normalise(String line) {
		if (line == null) {
			return null;
		}
		String result = line;
		// A byte-order mark is removed only at the very start of the line.
		if (result.startsWith("\uFEFF")) {
			result = result.substring(1);
		}
		// Removes every carriage return, not just a trailing one.
		result = result.replace("\r", "");
		// A line blank after trimming is dropped, but a kept line is returned untrimmed.
		if (result.trim().isEmpty()) {
			return null;
		}
		return result;
	}

	private static List<String> filter(List<String> lines, TimestampType timestampType, TimeFilterInput tf) {
		// One parsed time per line; Long.MIN_VALUE marks a line without a timestamp.
		long[] times = new long[lines.size()];
		long lastTime = Long.MIN_VALUE;
		for (int i = 0; i < lines.size(); i++) {
			GCEventCalendar when = UniversalTimestampParser.parse(timestampType, lines.get(i), null);
			times[i] = (when != null && when.getWhen() != null) ? when.getWhen().getTimeInMillis() : Long.MIN_VALUE;
			if (times[i] != Long.MIN_VALUE) {
				lastTime = times[i];
			}
		}
		// If no line has a timestamp, every line is kept.
		if (lastTime == Long.MIN_VALUE) {
			return lines;
		}

		long from;
		long to;
		if (tf.isBeforeEndTime()) {
			to = lastTime;
			from = lastTime - tf.periodInMs();
		} else {
			from = (tf.getStartTime() != null) ? tf.getStartTime().getTimeInMillis() : Long.MIN_VALUE;
			to = (tf.getEndTime() != null) ? tf.getEndTime().getTimeInMillis() : Long.MAX_VALUE;
		}

		List<String> result = new ArrayList<>();
		// Starting as inside keeps the header lines before the first timestamp.
		boolean isInside = true;
		for (int i = 0; i < lines.size(); i++) {
			if (times[i] != Long.MIN_VALUE) {
				// Example: for a window from 1000 to 5000, a line at 6000 and all the untimed
				// lines after it are dropped, until a timestamped line inside the window appears.
				isInside = times[i] >= from && times[i] <= to;
			}
			if (isInside) {
				result.add(lines.get(i));
			}
		}
		return result;
	}
}
