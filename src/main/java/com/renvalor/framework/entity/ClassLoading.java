/*
 * Carries class-loading figures as plain strings with getters and setters; nothing is parsed or
 * computed, so callers format values before setting them and parse them after reading.
 */
package com.renvalor.framework.entity;

public class ClassLoading {
	private String loadedClassCount;

	private String totalLoadedClassCount;

	private String unLoadedClassCount;

	/**
	 * Kept as a String rather than a boolean; any text is accepted unchecked.
	 */
	private String verbose;

	public String getLoadedClassCount() {
		return this.loadedClassCount;
	}

	public void setLoadedClassCount(String loadedClassCount) {
		this.loadedClassCount = loadedClassCount;
	}

	public String getTotalLoadedClassCount() {
		return this.totalLoadedClassCount;
	}

	public void setTotalLoadedClassCount(String totalLoadedClassCount) {
		this.totalLoadedClassCount = totalLoadedClassCount;
	}

	public String getUnLoadedClassCount() {
		return this.unLoadedClassCount;
	}

	public void setUnLoadedClassCount(String unLoadedClassCount) {
		this.unLoadedClassCount = unLoadedClassCount;
	}

	public String getVerbose() {
		return this.verbose;
	}

	public void setVerbose(String verbose) {
		this.verbose = verbose;
	}
}
