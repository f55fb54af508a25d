/*
 * Records thread-related figures and capability flags as seventeen strings, each with a plain
 * getter and setter. Counts, times and true/false flags are all text, so the class neither parses
 * nor checks them, and an unset field reads as null. Values are independent: no field is computed
 * from another and no consistency between them is enforced, which leaves that to whoever fills the
 * object.
 */
package com.renvalor.framework.entity;

public class Threading {
	/**
	 * Held as text with no unit attached; whoever sets it decides the unit and format, and readers
	 * must parse it back.
	 */
	private String currentThreadCpuTime;

	/**
	 * Kept apart from currentThreadCpuTime; setting the time does not require this flag to read
	 * true.
	 */
	private String currentThreadCpuTimeSupported;

	private String currentThreadUserTime;

	/**
	 * A count stored as a string; to compare or total it, parse it first, for example
	 * Integer.parseInt on a value such as 12.
	 */
	private String daemonThreadCount;

	/**
	 * Independent of monitoredDeadlockedThreadCount below; the class keeps both as given without
	 * comparing them.
	 */
	private String deadlockedThreadCount;

	private String monitoredDeadlockedThreadCount;

	private String objectMonitorUsageSupported;

	/**
	 * No check keeps this at or above threadCount, since both are unparsed strings.
	 */
	private String peakThreadCount;

	private String synchronizerUsageSupported;

	/**
	 * Each Enabled field has a matching Supported field, but the setters do not consult each
	 * other, so an enabled value of true may sit beside a supported value of false.
	 */
	private String threadAllocatedMemoryEnabled;

	private String threadAllocatedMemorySupported;

	private String threadContentionMonitoringEnabled;

	private String threadContentionMonitoringSupported;

	private String threadCount;

	/**
	 * Pairs with threadCpuTimeSupported; like the other flags it may hold any string, not only
	 * true or false.
	 */
	private String threadCpuTimeEnabled;

	private String threadCpuTimeSupported;

	/**
	 * Not checked against threadCount or peakThreadCount; any text is stored.
	 */
	private String totalStartedThreadCount;

	public String getCurrentThreadCpuTime() {
		return this.currentThreadCpuTime;
	}

	public void setCurrentThreadCpuTime(String currentThreadCpuTime) {
		this.currentThreadCpuTime = currentThreadCpuTime;
	}

	public String getCurrentThreadCpuTimeSupported() {
		return this.currentThreadCpuTimeSupported;
	}

	public void setCurrentThreadCpuTimeSupported(String currentThreadCpuTimeSupported) {
		this.currentThreadCpuTimeSupported = currentThreadCpuTimeSupported;
	}

	public String getCurrentThreadUserTime() {
		return this.currentThreadUserTime;
	}

	public void setCurrentThreadUserTime(String currentThreadUserTime) {
		this.currentThreadUserTime = currentThreadUserTime;
	}

	public String getDaemonThreadCount() {
		return this.daemonThreadCount;
	}

	public void setDaemonThreadCount(String daemonThreadCount) {
		this.daemonThreadCount = daemonThreadCount;
	}

	public String getDeadlockedThreadCount() {
		return this.deadlockedThreadCount;
	}

	public void setDeadlockedThreadCount(String deadlockedThreadCount) {
		this.deadlockedThreadCount = deadlockedThreadCount;
	}

	public String getMonitoredDeadlockedThreadCount() {
		return this.monitoredDeadlockedThreadCount;
	}

	public void setMonitoredDeadlockedThreadCount(String monitoredDeadlockedThreadCount) {
		this.monitoredDeadlockedThreadCount = monitoredDeadlockedThreadCount;
	}

	public String getObjectMonitorUsageSupported() {
		return this.objectMonitorUsageSupported;
	}

	public void setObjectMonitorUsageSupported(String objectMonitorUsageSupported) {
		this.objectMonitorUsageSupported = objectMonitorUsageSupported;
	}

	public String getPeakThreadCount() {
		return this.peakThreadCount;
	}

	public void setPeakThreadCount(String peakThreadCount) {
		this.peakThreadCount = peakThreadCount;
	}

	public String getSynchronizerUsageSupported() {
		return this.synchronizerUsageSupported;
	}

	public void setSynchronizerUsageSupported(String synchronizerUsageSupported) {
		this.synchronizerUsageSupported = synchronizerUsageSupported;
	}

	public String getThreadAllocatedMemoryEnabled() {
		return this.threadAllocatedMemoryEnabled;
	}

	public void setThreadAllocatedMemoryEnabled(String threadAllocatedMemoryEnabled) {
		this.threadAllocatedMemoryEnabled = threadAllocatedMemoryEnabled;
	}

	public String getThreadAllocatedMemorySupported() {
		return this.threadAllocatedMemorySupported;
	}

	public void setThreadAllocatedMemorySupported(String threadAllocatedMemorySupported) {
		this.threadAllocatedMemorySupported = threadAllocatedMemorySupported;
	}

	public String getThreadContentionMonitoringEnabled() {
		return this.threadContentionMonitoringEnabled;
	}

	public void setThreadContentionMonitoringEnabled(String threadContentionMonitoringEnabled) {
		this.threadContentionMonitoringEnabled = threadContentionMonitoringEnabled;
	}

	public String getThreadContentionMonitoringSupported() {
		return this.threadContentionMonitoringSupported;
	}

	public void setThreadContentionMonitoringSupported(
			String threadContentionMonitoringSupported) {
		this.threadContentionMonitoringSupported = threadContentionMonitoringSupported;
	}

	public String getThreadCount() {
		return this.threadCount;
	}

	public void setThreadCount(String threadCount) {
		this.threadCount = threadCount;
	}

	public String getThreadCpuTimeEnabled() {
		return this.threadCpuTimeEnabled;
	}

	public void setThreadCpuTimeEnabled(String threadCpuTimeEnabled) {
		this.threadCpuTimeEnabled = threadCpuTimeEnabled;
	}

	public String getThreadCpuTimeSupported() {
		return this.threadCpuTimeSupported;
	}

	public void setThreadCpuTimeSupported(String threadCpuTimeSupported) {
		this.threadCpuTimeSupported = threadCpuTimeSupported;
	}

	public String getTotalStartedThreadCount() {
		return this.totalStartedThreadCount;
	}

	public void setTotalStartedThreadCount(String totalStartedThreadCount) {
		this.totalStartedThreadCount = totalStartedThreadCount;
	}
}
