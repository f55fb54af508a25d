/*
 * Builds a GCLog from GPGC lines, one event per line that contains both "GPGC" and a size arrow.
 * The static parse takes the timestamp layout and parser type as arguments. Each line is
 * timestamped with UniversalTimestampParser against the log built so far.
 * G1GCParser.parseGenSizeString reads its sizes and Java9GCParser.causes reads its causes. A
 * failing line is logged and skipped.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.util.ExceptionUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser of Azul Zing GPGC records in the classic layout, one collection a line:
 * "12.345: [GPGC New (Allocation Rate) 1024M->512M(4096M), 0.2345 secs, pauses 0.4 ms]".
 * GPGC collects concurrently: the duration is concurrent time and only the pause times written
 * after "pause" count as stop-the-world. New collections are young, Old collections full.
 */
public class ZingGCParser implements IZingGCParser {

	private static final Logger s_logger = LogManager.getLogger(ZingGCParser.class);

	/**
	 * Captures a pause list such as "pauses 0.4 ms, 0.2 ms"; every number in it is taken as
	 * milliseconds.
	 */
	private static final Pattern PAUSES = Pattern.compile("[Pp]auses?:?\\s+((?:\\d+(?:\\.\\d+)?\\s*(?:ms)?[,\\s]*)+)");
	private static final Pattern NUMBER = Pattern.compile("\\d+(?:\\.\\d+)?");

	@Override
	public GCLog parse(List<String> lines) {
		return parse(lines, TimestampType.CLASSIC, GCParserType.ZingGCParser);
	}

	/**
	 * Reads every GPGC line with a size change; never null.
	 */
	protected static GCLog parse(List<String> lines, TimestampType timestampType, GCParserType parserType) {
		GCLog gcLog = new GCLog();
		gcLog.setParserType(parserType);
		if (lines == null) {
			return gcLog;
		}
		for (String line : lines) {
			try {
				if (line.contains("GPGC") && line.contains("->")) {
					parseLine(line, timestampType, gcLog);
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse the line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}

	private static void parseLine(String line, TimestampType timestampType, GCLog gcLog) {
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(UniversalTimestampParser.parse(timestampType, line, gcLog));
		// Matching starts at "GPGC", so the timestamp prefix cannot be read as a size or duration.
		String record = line.substring(line.indexOf("GPGC"));
		gcEvent.setGcEventType(record.contains("Old") ? GCEventType.FULL : GCEventType.YOUNG);
		gcEvent.setOverallSize(G1GCParser.parseGenSizeString(record));

		Matcher pauses = PAUSES.matcher(record);
		// Only the text before the pause list is searched for the duration, so pause numbers are
		// not taken for it.
		String duration = pauses.find() ? record.substring(0, pauses.start()) : record;
		Float seconds = DataFormatter.parseTime(duration);
		if (seconds != null) {
			GCTime gcTime = new GCTime(seconds);
			float stw = 0f;
			// find(0) resets the matcher and searches from the start again. Example: "0.2345 secs,
			// pauses 0.4 ms" gives an STW time of 0.0004 s and a concurrent time of 0.2341 s.
			if (pauses.find(0)) {
				Matcher number = NUMBER.matcher(pauses.group(1));
				while (number.find()) {
					stw += Float.parseFloat(number.group()) / 1000;
				}
			}
			gcTime.setSTWTime(stw);
			gcTime.setConcurrentTime(Math.max(0f, seconds - stw));
			gcEvent.setGcTime(gcTime);
		}
		// Everything from the first size on is cut off, so "GPGC New (Allocation Rate) 1024M->..."
		// leaves "GPGC New (Allocation Rate)" for cause parsing.
		gcEvent.setGCCauseTypes(Java9GCParser.causes(record.replaceAll("\\s*\\d+(?:\\.\\d+)?[KMG]?->.*$", "")));
		gcLog.evaluateAndAddGCEvent(gcEvent);
	}
}
