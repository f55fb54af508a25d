/*
 * Adds a day to YearMonth; inherited equals and hashCode still compare only year and month.
 */
package com.renvalor.ycrash.entity;

public class YearMonthDay extends YearMonth {

	private int day;

	public YearMonthDay() {

	}

	public YearMonthDay(int year, int month, int day) {
		super(year, month);
		this.day = day;
	}
	
	public int day() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}
}
