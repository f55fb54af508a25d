/*
 * Collects ping output: an ordered list of time strings, a header, a set of distinct error
 * messages and integers for the RCA report.
 */
package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PingData {
	private List<String> times;
	private String header;
	private Set<String> pingErrors;
	private List<Integer> rcaReportPingItems;
	/**
	 * times and pingErrors are created on first add, so their getters return null until an add or
	 * a setter call.
	 */
	public void addTime(String time) {
		if(times == null) {
			times = new ArrayList<>();
		}
		times.add(time);
	}
	
	/**
	 * A HashSet, so a repeated error is kept once and insertion order is lost.
	 */
	public void addPingError(String error) {
		if(pingErrors == null) {
			pingErrors = new HashSet<>();
		}
		pingErrors.add(error);
	}
	public List<String> getTimes() {
		return times;
	}
	public void setTimes(List<String> time) {
		this.times = time;
	}
	public String getHeader() {
		return header;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public Set<String> getPingErrors() {
		return pingErrors;
	}
	public void setPingErrors(Set<String> pingErrors) {
		this.pingErrors = pingErrors;
	}
	public List<Integer> getRcaReportPingItems() {
		return rcaReportPingItems;
	}
	public void setRcaReportPingItems(List<Integer> rcaReportPingItems) {
		this.rcaReportPingItems = rcaReportPingItems;
	}
	
}
