/*
 * Holds string deduplication statistics as plain fields: execution count and time, inspected and
 * deduplicated counts, percentages and sizes, each split into overall, young-gen and old-gen
 * values. Every accessor only reads or writes its field, and every field starts at zero until set.
 */
package com.renvalor.diamondgc.entity.g1;

public class StringDedupDetail {
	
	/**
	 * Execution count and time are stored independently; neither is derived from the other here.
	 */
	private long execCount;
	private float execTime;
	private long inspectedCount;
	/**
	 * The overall, young-gen and old-gen counts are set separately, and nothing here checks that
	 * young plus old equals the overall count.
	 */
	private long deduplicatedCount;
	private long deduplicatedYoungGenCount;
	private long deduplicatedOldGenCount;
	/**
	 * Percentages are stored as given; none is computed from the counts in this class.
	 */
	private float deduplicatedPercentage;
	private float deduplicatedYoungGenPercentage;
	private float deduplicatedOldGenPercentage;
	/**
	 * Sizes are floats, like the percentages, and are likewise only stored and returned.
	 */
	private float deDuplicatedSize;
	private float deDuplicatedYoungGenSize;
	private float deDuplicatedOldGenSize;
	public float getExecTime() {
		return execTime;
	}
	public void setExecTime(float execTime) {
		this.execTime = execTime;
	}
	public long getInspectedCount() {
		return inspectedCount;
	}
	public void setInspectedCount(long inspectedCount) {
		this.inspectedCount = inspectedCount;
	}
	public long getDeduplicatedCount() {
		return deduplicatedCount;
	}
	public void setDeduplicatedCount(long deduplicatedCount) {
		this.deduplicatedCount = deduplicatedCount;
	}
	public long getDeduplicatedYoungGenCount() {
		return deduplicatedYoungGenCount;
	}
	public void setDeduplicatedYoungGenCount(long deduplicatedYoungGenCount) {
		this.deduplicatedYoungGenCount = deduplicatedYoungGenCount;
	}
	public long getDeduplicatedOldGenCount() {
		return deduplicatedOldGenCount;
	}
	public void setDeduplicatedOldGenCount(long deduplicatedOldGenCount) {
		this.deduplicatedOldGenCount = deduplicatedOldGenCount;
	}
	public float getDeduplicatedPercentage() {
		return deduplicatedPercentage;
	}
	public void setDeduplicatedPercentage(float deduplicatedPercentage) {
		this.deduplicatedPercentage = deduplicatedPercentage;
	}
	public float getDeduplicatedYoungGenPercentage() {
		return deduplicatedYoungGenPercentage;
	}
	public void setDeduplicatedYoungGenPercentage(float deduplicatedYoungGenPercentage) {
		this.deduplicatedYoungGenPercentage = deduplicatedYoungGenPercentage;
	}
	public float getDeduplicatedOldGenPercentage() {
		return deduplicatedOldGenPercentage;
	}
	public void setDeduplicatedOldGenPercentage(float deduplicatedOldGenPercentage) {
		this.deduplicatedOldGenPercentage = deduplicatedOldGenPercentage;
	}
	public long getExecCount() {
		return execCount;
	}
	public void setExecCount(long execCount) {
		this.execCount = execCount;
	}
	public float getDeDuplicatedSize() {
		return deDuplicatedSize;
	}
	public void setDeDuplicatedSize(float deDuplicatedSize) {
		this.deDuplicatedSize = deDuplicatedSize;
	}
	public float getDeDuplicatedYoungGenSize() {
		return deDuplicatedYoungGenSize;
	}
	public void setDeDuplicatedYoungGenSize(float deDuplicatedYoungGenSize) {
		this.deDuplicatedYoungGenSize = deDuplicatedYoungGenSize;
	}
	public float getDeDuplicatedOldGenSize() {
		return deDuplicatedOldGenSize;
	}
	public void setDeDuplicatedOldGenSize(float deDuplicatedOldGenSize) {
		this.deDuplicatedOldGenSize = deDuplicatedOldGenSize;
	}
	
}
