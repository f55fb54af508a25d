/*
 * Wraps one TopLevelStats object, null until set, behind a plain getter and setter.
 */
package com.renvalor.heaphero.superpower.entity;

public class HDAnalysisResult {

	private TopLevelStats topLevelStats;

	public TopLevelStats getTopLevelStats() {
		return topLevelStats;
	}

	public void setTopLevelStats(TopLevelStats topLevelStats) {
		this.topLevelStats = topLevelStats;
	}

}
