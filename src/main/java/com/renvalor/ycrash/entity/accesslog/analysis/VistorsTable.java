/*
 * Groups visit data for one location: a location string, a count for each visited URL, and a total
 * visit count. The constructor and setters keep the map and counter objects they are given, so
 * increments made elsewhere show up here.
 */
package com.renvalor.ycrash.entity.accesslog.analysis;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VistorsTable {
	private String location;
	private Map<String, AtomicInteger> visitedURLCount;
	private AtomicInteger visitCount;
	public VistorsTable(String location, Map<String, AtomicInteger> visitedURLCount, AtomicInteger visitCount) {
		this.location = location;
		this.visitedURLCount = visitedURLCount;
		this.visitCount = visitCount;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public Map<String, AtomicInteger> getVisitedURLCount() {
		return visitedURLCount;
	}
	public void setVisitedURLCount(Map<String, AtomicInteger> visitedURLCount) {
		this.visitedURLCount = visitedURLCount;
	}
	public AtomicInteger getVisitCount() {
		return visitCount;
	}
	/**
	 * Despite its name, this writes visitCount, the field that getVisitCount reads.
	 */
	public void setVisitorsCount(AtomicInteger visitCount) {
		this.visitCount = visitCount;
	}
	
}
