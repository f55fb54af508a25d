/*
 * A bean for the totals block, filled by APIResponseBuilder. Sizes and the rate are preformatted
 * strings with their unit, and counts are boxed Integers.
 */
package com.renvalor.diamondgc.api.pojo;

/**
 * Totals of a GC log in the API answer. Sizes are written with their unit, e.g. "1.5 gb", and the
 * allocation rate per second, e.g. "12.4 mb/sec".
 */
public class GCStatistics {

	private String totalCreatedBytes;
	/**
	 * Stays null when the log's duration is unknown or 0, so the element is then missing from the
	 * answer.
	 */
	private String avgAllocationRate;
	/**
	 * Boxed, so a count that was never set is omitted rather than written as 0.
	 */
	private Integer totalGCCount;
	private Integer youngGCCount;
	private Integer fullGCCount;
	private String totalReclaimedBytes;

	public String getTotalCreatedBytes() {
		return totalCreatedBytes;
	}

	public void setTotalCreatedBytes(String totalCreatedBytes) {
		this.totalCreatedBytes = totalCreatedBytes;
	}

	public String getAvgAllocationRate() {
		return avgAllocationRate;
	}

	public void setAvgAllocationRate(String avgAllocationRate) {
		this.avgAllocationRate = avgAllocationRate;
	}

	public Integer getTotalGCCount() {
		return totalGCCount;
	}

	public void setTotalGCCount(Integer totalGCCount) {
		this.totalGCCount = totalGCCount;
	}

	public Integer getYoungGCCount() {
		return youngGCCount;
	}

	public void setYoungGCCount(Integer youngGCCount) {
		this.youngGCCount = youngGCCount;
	}

	public Integer getFullGCCount() {
		return fullGCCount;
	}

	public void setFullGCCount(Integer fullGCCount) {
		this.fullGCCount = fullGCCount;
	}

	public String getTotalReclaimedBytes() {
		return totalReclaimedBytes;
	}

	public void setTotalReclaimedBytes(String totalReclaimedBytes) {
		this.totalReclaimedBytes = totalReclaimedBytes;
	}
}
