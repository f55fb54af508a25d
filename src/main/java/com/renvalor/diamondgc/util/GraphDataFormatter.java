/*
 * Base formatter for graph x values; ExportDataFormatter extends it with an export format of its
 * own. The text is built field by field from the calendar, so it follows the calendar's own time
 * zone and needs a non-null calendar.
 */
package com.renvalor.diamondgc.util;

import java.util.Calendar;

/**
 * Writes timestamps as the x values of the report graphs' data points.
 */
public class GraphDataFormatter {

	/**
	 * A JavaScript date of the calendar's fields, e.g. "new Date(2024,2,7,10,5,3,120)" (months count
	 * from 0, as in JavaScript). Uptime-only timestamps, counted from the epoch, are written the
	 * same way, so isAbsolute does not change the text.
	 */
	public String buildDateString(Calendar cal, Boolean isAbsolute) {
		return "new Date(" + cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + cal.get(Calendar.DAY_OF_MONTH) + ","
				+ cal.get(Calendar.HOUR_OF_DAY) + "," + cal.get(Calendar.MINUTE) + "," + cal.get(Calendar.SECOND) + ","
				+ cal.get(Calendar.MILLISECOND) + ")";
	}
}
