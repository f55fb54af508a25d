/*
 * Holds one display row of GC cause figures. Its times are already rendered as Strings, and it
 * also keeps a float percentage and a float raw total. The private constructor fills everything
 * but rawTotalTime. The nine-argument one adds rawTotalTime, and the four-argument one sets only
 * the two type strings, description and count, leaving the times null and both floats at 0.
 */
package com.renvalor.diamondgc.entity;

public  class GCCauseDisplayData{
	private String oGCCauseType;
	private String gcCauseType;
	private String description;
	private Long count;
	private String avgTime;
	private String maxTime;
	private String totalTime;
	private float rawTotalTime;
	private float percentage;
	

	
	
	/**
	 * Leaves out oGCCauseType and rawTotalTime, so two rows that differ only in those print
	 * identically.
	 */
	@Override
	public String toString() {
		return "GCCauseDisplayData [gcCauseType=" + gcCauseType
				+ ", description=" + description + ", count=" + count
				+ ", avgTime=" + avgTime + ", maxTime=" + maxTime
				+ ", totalTime=" + totalTime + ", percentage=" + percentage
				+ "]";
	}

	private GCCauseDisplayData(String oGCCauseType,String gcCauseType, String description,
			Long count, String avgTime,
			String maxTime, String totalTime, float percentage) {
		this.oGCCauseType = oGCCauseType;
		this.gcCauseType = gcCauseType;
		this.description = description;
		this.count = count;
		this.avgTime = avgTime;
		this.maxTime = maxTime;
		this.totalTime = totalTime;
		this.percentage = percentage;
	}
	/**
	 * Delegates to the private constructor, then sets rawTotalTime. The String totalTime and the
	 * float rawTotalTime arrive separately, and nothing checks them against each other.
	 */
	public GCCauseDisplayData(String oGCCauseType,String gcCauseType, String description,
			Long count, String avgTime, String maxTime,
			String totalTime, float percentage, float rawTotalTime) {
		this(oGCCauseType,gcCauseType, description, count, avgTime, maxTime, totalTime,
				percentage);
		this.rawTotalTime = rawTotalTime;
	}



	/**
	 * The times stay null and percentage and rawTotalTime stay 0, so a caller reading them must
	 * allow for that.
	 */
	public GCCauseDisplayData(String oGCCauseType, String gcCauseType,
			String description, Long count) {
		this.oGCCauseType = oGCCauseType;
		this.gcCauseType = gcCauseType;
		this.description = description;
		this.count = count;
	}



	public String getGcCauseType() {
		return gcCauseType;
	}
	public void setGcCauseType(String gcCauseType) {
		this.gcCauseType = gcCauseType;
	}
	public Long getCount() {
		return count;
	}
	public void setCount(Long count) {
		this.count = count;
	}
	public String getAvgTime() {
		return avgTime;
	}
	public void setAvgTime(String avgTime) {
		this.avgTime = avgTime;
	}
	public String getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(String maxTime) {
		this.maxTime = maxTime;
	}
	public String getTotalTime() {
		return totalTime;
	}
	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}
	public float getPercentage() {
		return percentage;
	}
	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getoGCCauseType() {
		return oGCCauseType;
	}

	public void setoGCCauseType(String oGCCauseType) {
		this.oGCCauseType = oGCCauseType;
	}

	public float getRawTotalTime() {
		return rawTotalTime;
	}

	public void setRawTotalTime(float rawTotalTime) {
		this.rawTotalTime = rawTotalTime;
	}
	

}
