/*
 * Holds an event time together with its date format and a time-zone string, and renders them as
 * text. GCEvent.setWhen(GCEventCalendar) copies these three values out. equals and hashCode
 * compare all three, so an instance changed through its setters while used as a hash key will no
 * longer be found.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GCEventCalendar {
	private Calendar when;
	private GCEventDateFormat dateFormat;
	private String timeZoneStr;
	
	public GCEventCalendar(Calendar when, GCEventDateFormat dateFormat, String timeZoneStr) {
		this.when = when;
		this.dateFormat = dateFormat;
		this.timeZoneStr = timeZoneStr;
	}

	/**
	 * @return the when
	 */
	public Calendar getWhen() {
		return when;
	}

	/**
	 * @param when the when to set
	 */
	public void setWhen(Calendar when) {
		this.when = when;
	}

	/**
	 * @return the timeZoneStr
	 */
	public String getTimeZoneStr() {
		return timeZoneStr;
	}

	/**
	 * @param timeZoneStr the timeZoneStr to set
	 */
	public void setTimeZoneStr(String timeZoneStr) {
		this.timeZoneStr = timeZoneStr;
	}

	/**
	 * @return the dateFormat
	 */
	public GCEventDateFormat getDateFormat() {
		return dateFormat;
	}

	/**
	 * @param dateFormat the dateFormat to set
	 */
	public void setDateFormat(GCEventDateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	/**
	 * Formats the time in the JVM default time zone, then appends the Calendar's time-zone display
	 * name with no separator. Any failure, such as a null when, yields "Failed to compute".
	 */
	@Override
	public String toString() {
		try {
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return new String(format1.format(getWhen().getTime()) + getWhen().getTimeZone().getDisplayName());
		}catch (Exception e) {
			return "Failed to compute";
		}
	}
	
	/**
	 * Uses a millisecond ISO-style pattern and appends timeZoneStr verbatim when
	 * StringUtil.isValid accepts it. The formatted time itself still uses the JVM default zone,
	 * not timeZoneStr.
	 */
	public String toStringWithTZString() {
		try {
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			StringBuilder builder = new StringBuilder(format1.format(getWhen().getTime()));
			
			if(StringUtil.isValid(this.timeZoneStr))
				builder.append(this.timeZoneStr);
			
			return builder.toString();
		}catch (Exception e) {
			return "Failed to compute";
		}
	}

	/**
	 * Combines the same three fields that equals compares, keeping the two methods consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dateFormat == null) ? 0 : dateFormat.hashCode());
		result = prime * result + ((timeZoneStr == null) ? 0 : timeZoneStr.hashCode());
		result = prime * result + ((when == null) ? 0 : when.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GCEventCalendar other = (GCEventCalendar) obj;
		// dateFormat is an enum, so an identity comparison is enough.
		if (dateFormat != other.dateFormat)
			return false;
		if (timeZoneStr == null) {
			if (other.timeZoneStr != null)
				return false;
		} else if (!timeZoneStr.equals(other.timeZoneStr))
			return false;
		if (when == null) {
			if (other.when != null)
				return false;
		} else if (!when.equals(other.when))
			return false;
		return true;
	}
	
	
}
