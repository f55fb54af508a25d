/*
 * A bean for one exported event that holds only values, with sizes as formatted text and durations
 * as boxed floats. Because every field is an object type, a value never set stays null rather than
 * defaulting to 0.
 */
package com.renvalor.diamondgc.api.pojo;

import com.renvalor.diamondgc.entity.GCEventType;

/**
 * One GC event as the data export writes it: timestamp, durations and sizes already in their
 * display unit. Unset fields stay null and are left out of the JSON.
 */
public class GCEvent {

	private String timeStamp;
	private Float durationInSecs;
	private Float pauseDurationInSecs;
	/**
	 * Independent of pauseDurationInSecs: nothing here keeps the two in step, so whoever fills one
	 * must also set the other if both are wanted.
	 */
	private Float pauseDurationInms;
	/**
	 * Reuses the analysis enum, whose values include YOUNG and FULL, so the export uses the same
	 * categories as the statistics.
	 */
	private GCEventType gcType;
	/**
	 * Sizes are text with their unit included, so a consumer must parse the text before comparing
	 * or summing sizes.
	 */
	private String reclaimedBytes;
	private String heapSizeBeforeGC;
	private String heapSizeAfterGC;
	/**
	 * Each generation has a before and after pair; a generation the event does not report stays
	 * null in both fields.
	 */
	private String youngGenSizeBeforeGC;
	private String youngGenSizeAfterGC;
	private String oldGenSizeBeforeGC;
	private String oldGenSizeAfterGC;
	/**
	 * Perm gen and metaspace each have their own pair, because the two spaces belong to different
	 * JVM generations; an event typically fills one pair or the other.
	 */
	private String permGenSizeBeforeGC;
	private String permGenSizeAfterGC;
	private String metaSpaceSizeBeforeGC;
	private String metaSpaceSizeAfterGC;

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public Float getDurationInSecs() {
		return durationInSecs;
	}

	public void setDurationInSecs(Float durationInSecs) {
		this.durationInSecs = durationInSecs;
	}

	public Float getPauseDurationInSecs() {
		return pauseDurationInSecs;
	}

	public void setPauseDurationInSecs(Float pauseDurationInSecs) {
		this.pauseDurationInSecs = pauseDurationInSecs;
	}

	public Float getPauseDurationInms() {
		return pauseDurationInms;
	}

	public void setPauseDurationInms(Float pauseDurationInms) {
		this.pauseDurationInms = pauseDurationInms;
	}

	public GCEventType getGcType() {
		return gcType;
	}

	public void setGcType(GCEventType gcType) {
		this.gcType = gcType;
	}

	public String getReclaimedBytes() {
		return reclaimedBytes;
	}

	public void setReclaimedBytes(String reclaimedBytes) {
		this.reclaimedBytes = reclaimedBytes;
	}

	public String getHeapSizeBeforeGC() {
		return heapSizeBeforeGC;
	}

	public void setHeapSizeBeforeGC(String heapSizeBeforeGC) {
		this.heapSizeBeforeGC = heapSizeBeforeGC;
	}

	public String getHeapSizeAfterGC() {
		return heapSizeAfterGC;
	}

	public void setHeapSizeAfterGC(String heapSizeAfterGC) {
		this.heapSizeAfterGC = heapSizeAfterGC;
	}

	public String getYoungGenSizeBeforeGC() {
		return youngGenSizeBeforeGC;
	}

	public void setYoungGenSizeBeforeGC(String youngGenSizeBeforeGC) {
		this.youngGenSizeBeforeGC = youngGenSizeBeforeGC;
	}

	public String getYoungGenSizeAfterGC() {
		return youngGenSizeAfterGC;
	}

	public void setYoungGenSizeAfterGC(String youngGenSizeAfterGC) {
		this.youngGenSizeAfterGC = youngGenSizeAfterGC;
	}

	public String getOldGenSizeBeforeGC() {
		return oldGenSizeBeforeGC;
	}

	public void setOldGenSizeBeforeGC(String oldGenSizeBeforeGC) {
		this.oldGenSizeBeforeGC = oldGenSizeBeforeGC;
	}

	public String getOldGenSizeAfterGC() {
		return oldGenSizeAfterGC;
	}

	public void setOldGenSizeAfterGC(String oldGenSizeAfterGC) {
		this.oldGenSizeAfterGC = oldGenSizeAfterGC;
	}

	public String getPermGenSizeBeforeGC() {
		return permGenSizeBeforeGC;
	}

	public void setPermGenSizeBeforeGC(String permGenSizeBeforeGC) {
		this.permGenSizeBeforeGC = permGenSizeBeforeGC;
	}

	public String getPermGenSizeAfterGC() {
		return permGenSizeAfterGC;
	}

	public void setPermGenSizeAfterGC(String permGenSizeAfterGC) {
		this.permGenSizeAfterGC = permGenSizeAfterGC;
	}

	public String getMetaSpaceSizeBeforeGC() {
		return metaSpaceSizeBeforeGC;
	}

	public void setMetaSpaceSizeBeforeGC(String metaSpaceSizeBeforeGC) {
		this.metaSpaceSizeBeforeGC = metaSpaceSizeBeforeGC;
	}

	public String getMetaSpaceSizeAfterGC() {
		return metaSpaceSizeAfterGC;
	}

	public void setMetaSpaceSizeAfterGC(String metaSpaceSizeAfterGC) {
		this.metaSpaceSizeAfterGC = metaSpaceSizeAfterGC;
	}
}
