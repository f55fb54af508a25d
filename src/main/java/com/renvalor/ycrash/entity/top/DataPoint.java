/*
 * Pairs one series value with an optional snapshot time, and formats that time for display.
 */
package com.renvalor.ycrash.entity.top;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One value of a series, with the time of the snapshot it comes from (null when the snapshot had
 * no time).
 */
public class DataPoint<T> {

	public static final String FORMAT = "HH:mm:ss";

	private Calendar timeCalendar;
	private T data;

	public DataPoint(Calendar timeCalendar, T data) {
		this.timeCalendar = timeCalendar;
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public Calendar getTimeCalendar() {
		return timeCalendar;
	}

	/**
	 * @return the time as HH:mm:ss, or "" when there is none.
	 */
	public String getTime() {
		if (timeCalendar == null) {
			return "";
		}
		// Builds a new formatter on every call, so no SimpleDateFormat is shared. It uses the
		// default time zone, so a Calendar set to another zone prints in default-zone time.
		return new SimpleDateFormat(FORMAT).format(timeCalendar.getTime());
	}
}
