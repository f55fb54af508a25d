/*
 * Adds a three-argument buildDateString for exported data, next to the inherited two-argument one
 * that writes JavaScript dates for graphs.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Writes timestamps for the exported GC data.
 */
public class ExportDataFormatter extends GraphDataFormatter {

	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	/**
	 * An absolute time as "2024-03-07T10:05:03.120" followed by the log's zone text, or by the
	 * calendar's own offset ("+0000") when the log gave none. A time known only as JVM uptime is
	 * written as seconds since start, e.g. "12.345". Null for a null calendar.
	 */
	public String buildDateString(Calendar cal, Boolean isAbsolute, String timeZoneStr) {
		if (cal == null) {
			return null;
		}
		if (!Boolean.TRUE.equals(isAbsolute)) {
			// Uptime calendars hold milliseconds since start, and the division by 1000.0 keeps the
			// fraction, so 12345 ms becomes "12.345".
			return String.valueOf(cal.getTimeInMillis() / 1000.0);
		}
		// Without zone text from the log, the pattern gains Z so that the offset comes from the
		// calendar's zone set on the next line.
		SimpleDateFormat formatter = new SimpleDateFormat(StringUtil.isValid(timeZoneStr) ? FORMAT : FORMAT + "Z");
		formatter.setTimeZone(cal.getTimeZone());
		String text = formatter.format(cal.getTime());
		return StringUtil.isValid(timeZoneStr) ? text + timeZoneStr : text;
	}
}
