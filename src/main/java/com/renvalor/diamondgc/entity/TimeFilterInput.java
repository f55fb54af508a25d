/*
 * Describes the time window an analysis is limited to, in one of two forms chosen by constructor.
 * The period form sets timePeriod and timeUnit, and the range form sets startTime and endTime,
 * leaving the other pair null. isBeforeEndTime says which form is in use, and callers must check
 * it before reading either pair.
 */
package com.renvalor.diamondgc.entity;

import java.util.Calendar;
import java.util.Objects;

/**
 * A time window to analyse: either the last timePeriod timeUnits of the log, or the events between
 * startTime and endTime.
 */
public class TimeFilterInput {

	private Integer timePeriod;
	private TimeUnitType timeUnit;
	private Calendar startTime;
	private Calendar endTime;

	/**
	 * The period form; startTime and endTime stay null.
	 */
	public TimeFilterInput(Integer timePeriod, TimeUnitType timeUnit) {
		this.timePeriod = timePeriod;
		this.timeUnit = timeUnit;
	}

	/**
	 * The range form; timePeriod and timeUnit stay null, so isBeforeEndTime returns false.
	 */
	public TimeFilterInput(Calendar startTime, Calendar endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * True for the "last N units" form.
	 */
	public boolean isBeforeEndTime() {
		return timePeriod != null && timeUnit != null;
	}

	/**
	 * Length of the "last N units" window in milliseconds.
	 */
	public long periodInMs() {
		// Call only when isBeforeEndTime is true, since the range form leaves both arguments null.
		// The result is rounded to whole milliseconds.
		return Math.round(TimeUnitType.normalizeToMilliSeconds(timePeriod, timeUnit));
	}

	public Integer getTimePeriod() {
		return timePeriod;
	}

	public TimeUnitType getTimeUnit() {
		return timeUnit;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	@Override
	public int hashCode() {
		// Calendars enter by their millisecond instant, the same as in equals, so equal objects
		// hash alike.
		return Objects.hash(timePeriod, timeUnit, startTime == null ? null : startTime.getTimeInMillis(),
				endTime == null ? null : endTime.getTimeInMillis());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TimeFilterInput)) {
			return false;
		}
		TimeFilterInput other = (TimeFilterInput) obj;
		// Calendars are compared by instant only, so the same moment held in two time zones counts
		// as equal.
		return Objects.equals(timePeriod, other.timePeriod) && timeUnit == other.timeUnit
				&& Objects.equals(startTime == null ? null : startTime.getTimeInMillis(), other.startTime == null ? null : other.startTime.getTimeInMillis())
				&& Objects.equals(endTime == null ? null : endTime.getTimeInMillis(), other.endTime == null ? null : other.endTime.getTimeInMillis());
	}

	@Override
	public String toString() {
		// The period form prints as, for example, "30 MINUTES" (number, a space, then the unit
		// name).
		return isBeforeEndTime() ? timePeriod + " " + timeUnit : startTime.getTime() + " - " + endTime.getTime();
	}
}
