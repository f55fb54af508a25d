/*
 * Holds heap sizes for each generation, each an allocated size paired with its peak, plus a
 * GCStats reference for the same log. Every size field starts at 0, and every setter turns null
 * into 0, so callers can unbox the getters without null checks. The price is that an unknown size
 * cannot be told apart from a real 0.
 */
package com.renvalor.diamondgc.entity;

/**
 * Heap sizes per generation in KB: the allocated size and the peak (used) size of the overall heap,
 * young and old generations, PermGen and Metaspace, plus the GC statistics of a log. A size that is
 * not known is 0, never null.
 */
public class JVMHeapStats {

	/**
	 * Unlike the sizes, this has no default and stays null until setGCStats runs.
	 */
	private GCStats gcStats;

	/**
	 * Boxed Long, but the initial value and every setter keep it non-null.
	 */
	private Long overallSize = 0L;
	private Long peakOverallSize = 0L;
	/**
	 * Young and old generation sizes are stored separately; nothing here checks that they add up
	 * to overallSize.
	 */
	private Long youngGenSize = 0L;
	private Long peakYoungGenSize = 0L;
	private Long oldGenSize = 0L;
	private Long peakOldGenSize = 0L;
	/**
	 * PermGen and Metaspace each have their own fields; both are kept, and the one a log does not
	 * report stays 0.
	 */
	private Long permGenSize = 0L;
	private Long peakPermGenSize = 0L;
	private Long metaSpaceSize = 0L;
	private Long peakMetaSpaceSize = 0L;

	public GCStats getGCStats() {
		return gcStats;
	}

	public void setGCStats(GCStats gcStats) {
		this.gcStats = gcStats;
	}

	public Long getOverallSize() {
		return overallSize;
	}

	/**
	 * A null size is kept as 0.
	 */
	public void setOverallSize(Long overallSize) {
		this.overallSize = (overallSize != null) ? overallSize : 0L;
	}

	public Long getPeakOverallSize() {
		return peakOverallSize;
	}

	public void setPeakOverallSize(Long peakOverallSize) {
		// The same null-to-0 rule holds for every size setter below.
		this.peakOverallSize = (peakOverallSize != null) ? peakOverallSize : 0L;
	}

	public Long getYoungGenSize() {
		return youngGenSize;
	}

	public void setYoungGenSize(Long youngGenSize) {
		this.youngGenSize = (youngGenSize != null) ? youngGenSize : 0L;
	}

	public Long getPeakYoungGenSize() {
		return peakYoungGenSize;
	}

	public void setPeakYoungGenSize(Long peakYoungGenSize) {
		this.peakYoungGenSize = (peakYoungGenSize != null) ? peakYoungGenSize : 0L;
	}

	public Long getOldGenSize() {
		return oldGenSize;
	}

	public void setOldGenSize(Long oldGenSize) {
		this.oldGenSize = (oldGenSize != null) ? oldGenSize : 0L;
	}

	public Long getPeakOldGenSize() {
		return peakOldGenSize;
	}

	public void setPeakOldGenSize(Long peakOldGenSize) {
		this.peakOldGenSize = (peakOldGenSize != null) ? peakOldGenSize : 0L;
	}

	public Long getPermGenSize() {
		return permGenSize;
	}

	public void setPermGenSize(Long permGenSize) {
		this.permGenSize = (permGenSize != null) ? permGenSize : 0L;
	}

	public Long getPeakPermGenSize() {
		return peakPermGenSize;
	}

	public void setPeakPermGenSize(Long peakPermGenSize) {
		this.peakPermGenSize = (peakPermGenSize != null) ? peakPermGenSize : 0L;
	}

	public Long getMetaSpaceSize() {
		return metaSpaceSize;
	}

	public void setMetaSpaceSize(Long metaSpaceSize) {
		this.metaSpaceSize = (metaSpaceSize != null) ? metaSpaceSize : 0L;
	}

	public Long getPeakMetaSpaceSize() {
		return peakMetaSpaceSize;
	}

	public void setPeakMetaSpaceSize(Long peakMetaSpaceSize) {
		this.peakMetaSpaceSize = (peakMetaSpaceSize != null) ? peakMetaSpaceSize : 0L;
	}
}
