/*
 * Carries three count maps, keyed by app, host and month strings, as a plain holder with no logic.
 * Each map is exactly what its setter was given and is null until it is set.
 */
package com.renvalor.ycrash.entity.search;

import java.util.Map;

public class SearchStats {
	private Map<String, Integer> appCountStats;
	private Map<String, Integer> hostCountStats;
	private Map<String, Integer> monthCountStats;
	
	public Map<String, Integer> getAppCountStats() {
		return appCountStats;
	}
	public void setAppCountStats(Map<String, Integer> appCountStats) {
		this.appCountStats = appCountStats;
	}
	public Map<String, Integer> getHostCountStats() {
		return hostCountStats;
	}
	public void setHostCountStats(Map<String, Integer> hostCountStats) {
		this.hostCountStats = hostCountStats;
	}
	public Map<String, Integer> getMonthCountStats() {
		return monthCountStats;
	}
	public void setMonthCountStats(Map<String, Integer> monthCountStats) {
		this.monthCountStats = monthCountStats;
	}
	
}
