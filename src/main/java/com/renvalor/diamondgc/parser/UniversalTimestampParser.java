/*
 * Turns the timestamp of a log line into a GCEventCalendar for whichever layout TimestampType
 * names. parse tries the layout's patterns in order and prefers a full date over an uptime.
 * Uptimes go through relative, which anchors them on the GCLog's initial timestamp when the caller
 * passes a log that has one. Callers passing no GCLog get epoch-based RELATIVE calendars.
 * Exceptions are logged and turned into null, so callers see either a calendar or null.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the timestamp of a GC log line in any of the TimestampType layouts. A date in the line
 * gives an ABSOLUTE calendar; an uptime alone is added to the log's initial timestamp when one is
 * known (ABSOLUTE), otherwise to the epoch in UTC (RELATIVE).
 */
public class UniversalTimestampParser {

	private static final Logger s_logger = LogManager.getLogger(UniversalTimestampParser.class);

	/** 2017-05-31T05:05:46.339+0800, 2019-04-08T12:45:02,907, 2015-09-04T15:21:17.484Z */
	private static final Pattern ISO_DATE = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2}):(\\d{2})(?:[.,](\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})?");
	/** "0.558: " as in classic HotSpot logs, possibly after the date. */
	private static final Pattern CLASSIC_UPTIME = Pattern.compile("(?:^|[\\s\\]:])(\\d+[.,]\\d+): ");
	/** "[12.345s]", "[12345ms]", "[123456789ns]" decorations of unified logging. */
	private static final Pattern UNIFIED_UPTIME = Pattern.compile("\\[(\\d+(?:[.,]\\d+)?)(s|ms|ns)\\]");
	/** A leading uptime in seconds: "19.515 YC", "6.822: GC". */
	private static final Pattern LEADING_UPTIME = Pattern.compile("^\\s*(\\d+[.,]\\d+)[:\\s]");
	/** Android logcat: "10-17 14:13:40.123". */
	private static final Pattern LOGCAT_DATE = Pattern.compile("^\\s*(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3})");
	/** IBM attribute: timestamp="..." */
	private static final Pattern IBM_ATTRIBUTE = Pattern.compile("timestamp=\"([^\"]+)\"");
	/** IBM trace lines: "04:24:19.814 *0x1bf397f8 j9vmem..." */
	private static final Pattern TIME_OF_DAY = Pattern.compile("^\\s*(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{3}) ");

	/**
	 * Timestamp of the line, or null when the line has none in the given layout.
	 */
	public static GCEventCalendar parse(TimestampType type, String line, GCLog gcLog) {
		if (line == null || type == null) {
			return null;
		}
		try {
			switch (type) {
				case CLASSIC: {
					// The date wins, so in "2017-05-31T05:05:46.339+0800: 0.558: " the uptime is
					// ignored.
					GCEventCalendar date = isoDate(line);
					if (date != null) {
						return date;
					}
					return uptime(CLASSIC_UPTIME, line, gcLog);
				}
				case UNIFIED: {
					GCEventCalendar date = isoDate(line);
					if (date != null) {
						return date;
					}
					Matcher m = UNIFIED_UPTIME.matcher(line);
					if (m.find()) {
						double value = Double.parseDouble(m.group(1).replace(',', '.'));
						// Example: "[12345ms]" gives 12.345 s, and "[123456789ns]" gives
						// 0.123456789 s.
						double seconds = "s".equals(m.group(2)) ? value : ("ms".equals(m.group(2)) ? value / 1000 : value / 1e9);
						return relative(seconds, gcLog);
					}
					return uptime(LEADING_UPTIME, line, gcLog);
				}
				case COMPACT:
					return uptime(LEADING_UPTIME, line, gcLog);
				case ANDROID: {
					Matcher m = LOGCAT_DATE.matcher(line);
					if (m.find()) {
						// Logcat lines carry no year, so the current year of the default calendar
						// is used. Example: "10-17 14:13:40.123" sets month index 9.
						Calendar cal = Calendar.getInstance();
						cal.set(cal.get(Calendar.YEAR), Integer.parseInt(m.group(1)) - 1, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
								Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
						cal.set(Calendar.MILLISECOND, Integer.parseInt(m.group(6)));
						return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, null);
					}
					return uptime(LEADING_UPTIME, line, gcLog);
				}
				case IBM:
				case IBM_OLD:
					return ibm(line, gcLog);
				case HP:
				default:
					GCEventCalendar date = isoDate(line);
					return (date != null) ? date : uptime(LEADING_UPTIME, line, gcLog);
			}
		} catch (Exception e) {
			// Any parse failure yields null, the same as a line without a timestamp.
			s_logger.error("Failed to parse timestamp of: " + line + ", " + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

	/**
	 * HP logs give seconds since the JVM start written in the GCH header: that start plus the
	 * seconds, or an uptime when the start is unknown.
	 */
	public static GCEventCalendar hpTimestamp(String seconds, GCLog gcLog, GCEventCalendar startTime) {
		// A null seconds string fails here and is logged, returning null.
		try {
			double value = Double.parseDouble(seconds.trim());
			if (startTime == null || startTime.getWhen() == null) {
				return relative(value, gcLog);
			}
			// The clone leaves startTime unchanged.
			Calendar cal = (Calendar) startTime.getWhen().clone();
			// Example: a start of 10:00:00.000 and "12.3456" give 12346 ms, so 10:00:12.346.
			cal.setTimeInMillis(cal.getTimeInMillis() + Math.round(value * 1000));
			return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, startTime.getTimeZoneStr());
		} catch (Exception e) {
			s_logger.error("Failed to parse HP timestamp: " + seconds + ", " + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

	/**
	 * The uptime in seconds as a calendar: after the log's initial timestamp when known, else
	 * after the epoch in UTC.
	 */
	public static GCEventCalendar relative(double seconds, GCLog gcLog) {
		// Rounded to whole milliseconds: 0.5585 s gives 559 ms.
		long ms = Math.round(seconds * 1000);
		GCEventCalendar initial = (gcLog != null) ? gcLog.getInitialTimeStamp() : null;
		if (initial != null && initial.getWhen() != null) {
			// The clone keeps the initial timestamp unchanged and carries over its time zone text.
			Calendar cal = (Calendar) initial.getWhen().clone();
			cal.setTimeInMillis(cal.getTimeInMillis() + ms);
			return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, initial.getTimeZoneStr());
		}
		// Example: 0.558 s gives 1970-01-01T00:00:00.558 UTC, marked RELATIVE.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(ms);
		return new GCEventCalendar(cal, GCEventDateFormat.RELATIVE, null);
	}

	private static GCEventCalendar uptime(Pattern pattern, String line, GCLog gcLog) {
		Matcher m = pattern.matcher(line);
		if (!m.find()) {
			return null;
		}
		return relative(Double.parseDouble(m.group(1).replace(',', '.')), gcLog);
	}

	/**
	 * The first ISO-8601 date in the text, or null.
	 */
	static GCEventCalendar isoDate(String text) {
		Matcher m = ISO_DATE.matcher(text);
		if (!m.find()) {
			return null;
		}
		String zone = m.group(8);
		// Without a zone in the text, the JVM's default zone is assumed.
		TimeZone timeZone = TimeZone.getDefault();
		if (zone != null) {
			// Example: "+0800" becomes "GMT+08:00", "+08:00" becomes "GMT+08:00" and "Z" becomes
			// UTC.
			timeZone = TimeZone.getTimeZone("Z".equals(zone) ? "UTC" : "GMT" + (zone.contains(":") ? zone : zone.substring(0, 3) + ":" + zone.substring(3)));
		}
		Calendar cal = Calendar.getInstance(timeZone);
		// Clearing zeroes the fields that set() does not touch, such as milliseconds.
		cal.clear();
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
				Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		if (m.group(7) != null) {
			// The fraction is cut or padded to milliseconds: "3" gives 300, "12" gives 120, "339"
			// gives 339 and "123456789" gives 123.
			String fraction = (m.group(7) + "00").substring(0, 3);
			cal.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
		}
		return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, zone);
	}

	private static GCEventCalendar ibm(String line, GCLog gcLog) throws Exception {
		Matcher m = IBM_ATTRIBUTE.matcher(line);
		if (m.find()) {
			String value = m.group(1).trim();
			GCEventCalendar date = isoDate(value);
			if (date != null) {
				return date;
			}
			// Old J9 layout: "Sep 04 15:21:17 2015", with or without the day of the week.
			String pattern = Character.isDigit(value.charAt(value.length() - 1)) && value.split(" ").length == 5 ? "EEE MMM dd HH:mm:ss yyyy" : "MMM dd HH:mm:ss yyyy";
			Calendar cal = Calendar.getInstance();
			cal.setTime(new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value));
			return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, null);
		}
		m = TIME_OF_DAY.matcher(line);
		if (m.find()) {
			// The trace layout has no date: the time of day is placed on the initial timestamp's day
			// when known, else on the epoch day.
			GCEventCalendar initial = (gcLog != null) ? gcLog.getInitialTimeStamp() : null;
			Calendar cal = (initial != null && initial.getWhen() != null) ? (Calendar) initial.getWhen().clone() : Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			if (initial == null) {
				cal.setTimeInMillis(0);
			}
			// Only the time-of-day fields are overwritten, and the date is kept. Example:
			// "04:24:19.814" with no initial timestamp gives 1970-01-01 04:24:19.814 UTC.
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
			cal.set(Calendar.MINUTE, Integer.parseInt(m.group(2)));
			cal.set(Calendar.SECOND, Integer.parseInt(m.group(3)));
			cal.set(Calendar.MILLISECOND, Integer.parseInt(m.group(4)));
			// ABSOLUTE exactly when an initial timestamp was present.
			return new GCEventCalendar(cal, initial != null ? GCEventDateFormat.ABSOLUTE : GCEventDateFormat.RELATIVE, null);
		}
		return null;
	}
}
