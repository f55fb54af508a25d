/*
 * Holds a year and a 1-based month, and steps between months with rollover at the year boundary.
 * Static builders read the fields from a Calendar or a LocalDateTime. getYearMonths lists each
 * month from a start date through an end date, adding one month at a time. equals and hashCode use
 * year and month only, so instances work as map keys.
 */
package com.renvalor.ycrash.entity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YearMonth {

	private int year;
	private int month;

	public YearMonth() {

	}

	public YearMonth(int year, int month) {
		this.year = year;
		this.month = month;

	}

	/**
	 * Month 1 wraps to 12 of the previous year; for example, 2024-01 becomes 2023-12.
	 */
	public void decrementMonth() {
		this.month--;
		if (this.month == 0) {
			this.month = 12;
			this.year--;
		}
	}

	/**
	 * Month 12 wraps to 1 of the next year; for example, 2023-12 becomes 2024-01.
	 */
	public void incrementMonth() {
		this.month++;
		if (this.month == 13) {
			this.month = 01;
			this.year++;
		}
	}

	public void incrementYear() {
		this.year++;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public String getMonthAsString() {
		return getMonthAsString(month);
	}

	/**
	 * Pads single-digit months with a leading zero: 3 gives "03", and 11 gives "11".
	 */
	public static String getMonthAsString(int month) {
		return month < 10 ? "0" + month : String.valueOf(month);
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public static YearMonth buildCurrentYearMonth() {
		Calendar cal = Calendar.getInstance();
		return YearMonth.buildYearMonth(cal);
	}

	public static YearMonth buildYearMonth(Calendar cal) {
		YearMonth ym = new YearMonth();
		ym.setYear(cal.get(Calendar.YEAR));
		ym.setMonth(cal.get(Calendar.MONTH) + 1); // Calendar.MONTH =
													// 0-indexed.

		return ym;
	}

	public static YearMonth buildYearMonth(LocalDateTime dateTime) {
		YearMonth ym = new YearMonth();
		ym.setYear(dateTime.getYear());
		ym.setMonth(dateTime.getMonthValue()); // LocalDateTime.MONTH =
												// 1-indexed.

		return ym;
	}

	/**
	 * tmpDate is the same object as startDate, so the caller's start Calendar is normalized and
	 * advanced past endDate. Each step keeps the start day: for example, start 15 Jan and end 10
	 * Mar yield January and February, because 15 Mar is after the end.
	 */
	public static List<YearMonth> getYearMonths(Calendar startDate, Calendar endDate) {
		List<YearMonth> result = new ArrayList<YearMonth>();
		YearMonth.normalizeTime(startDate);
		YearMonth.normalizeTime(endDate);
		Calendar tmpDate = startDate;

		while ((tmpDate.before(endDate)) || (tmpDate.equals(endDate))) {
			result.add(YearMonth.buildYearMonth(tmpDate));
			tmpDate.add(Calendar.MONTH, 1);
		}

		return result;
	}

	public static List<YearMonth> getYearMonths(LocalDateTime startDate, LocalDateTime endDate) {
		List<YearMonth> result = new ArrayList<YearMonth>();
		LocalDateTime tmpDate = startDate;

		while ((tmpDate.isBefore(endDate)) || (tmpDate.equals(endDate))) {
			result.add(YearMonth.buildYearMonth(tmpDate));
			tmpDate = tmpDate.plusMonths(1);
		}

		return result;
	}

	/**
	 * Sets the Calendar to 09:00:00 so that hour, minute and second don't decide the loop test.
	 * getTime forces the Calendar to recompute its fields.
	 */
	private static void normalizeTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 9);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.getTime();
	}

	@Override
	public String toString() {
		return "YearMonth [year=" + year + ", month=" + month + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + month;
		result = prime * result + year;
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
		YearMonth other = (YearMonth) obj;
		if (month != other.month)
			return false;
		if (year != other.year)
			return false;
		return true;
	}
}
