/*
 * Groups heap and non-heap MemoryStats objects with several memory figures held as strings;
 * accessors only store and return references and do no arithmetic.
 */
package com.renvalor.framework.entity;

public class Memory {
	private MemoryStats heapMemoryUsage;

	private MemoryStats nonHeapMemoryUsage;

	/**
	 * Set independently of the MemoryStats fields; this class does not derive free memory from
	 * them, so the two can disagree if callers fill them from different readings.
	 */
	private String freeHeapMemory;

	private String freeNonHeapMemory;

	/**
	 * Stored as text already formatted by the caller; no percentage is computed here from
	 * heapMemoryUsage.
	 */
	private String heapMemoryUsagePercent;

	private String objectPendingFinalizationCount;

	/**
	 * Text, not boolean; accepted unchecked.
	 */
	private String verbose;

	public MemoryStats getHeapMemoryUsage() {
		return this.heapMemoryUsage;
	}

	public void setHeapMemoryUsage(MemoryStats heapMemoryUsage) {
		this.heapMemoryUsage = heapMemoryUsage;
	}

	public MemoryStats getNonHeapMemoryUsage() {
		return this.nonHeapMemoryUsage;
	}

	public void setNonHeapMemoryUsage(MemoryStats nonHeapMemoryUsage) {
		this.nonHeapMemoryUsage = nonHeapMemoryUsage;
	}

	public String getFreeHeapMemory() {
		return this.freeHeapMemory;
	}

	public void setFreeHeapMemory(String freeHeapMemory) {
		this.freeHeapMemory = freeHeapMemory;
	}

	public String getFreeNonHeapMemory() {
		return this.freeNonHeapMemory;
	}

	public void setFreeNonHeapMemory(String freeNonHeapMemory) {
		this.freeNonHeapMemory = freeNonHeapMemory;
	}

	public String getHeapMemoryUsagePercent() {
		return this.heapMemoryUsagePercent;
	}

	public void setHeapMemoryUsagePercent(String heapMemoryUsagePercent) {
		this.heapMemoryUsagePercent = heapMemoryUsagePercent;
	}

	public String getObjectPendingFinalizationCount() {
		return this.objectPendingFinalizationCount;
	}

	public void setObjectPendingFinalizationCount(String objectPendingFinalizationCount) {
		this.objectPendingFinalizationCount = objectPendingFinalizationCount;
	}

	public String getVerbose() {
		return this.verbose;
	}

	public void setVerbose(String verbose) {
		this.verbose = verbose;
	}
}
