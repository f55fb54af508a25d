/*
 * Holds three compilation-related values as strings, set and read through accessors with no
 * conversion or validation.
 */
package com.renvalor.framework.entity;

public class Compilation {
	/**
	 * A support flag stored as text; an unset field reads as null, not false.
	 */
	private String compilationTimeMonitoringSupported;

	private String name;

	private String totalCompilationTime;

	public String getCompilationTimeMonitoringSupported() {
		return this.compilationTimeMonitoringSupported;
	}

	public void setCompilationTimeMonitoringSupported(String compilationTimeMonitoringSupported) {
		this.compilationTimeMonitoringSupported = compilationTimeMonitoringSupported;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTotalCompilationTime() {
		return this.totalCompilationTime;
	}

	public void setTotalCompilationTime(String totalCompilationTime) {
		this.totalCompilationTime = totalCompilationTime;
	}
}
