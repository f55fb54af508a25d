/*
 * Holds summary counts for one heap dump: objects, classes, heap size in bytes, GC roots and
 * threads, plus a map of per-key object statistics. The constructor fills the five counts, and
 * setters can replace any of them later.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.diamondgc.reporter.BytesFormatter;

import java.util.Map;

public class HDStatistics {

	private long					objectCount;
	private long					classCount;
	private long					heapSize;
	private long					gcRootCount;
	private long					threadCount;
	/**
	 * Stays null until setObjectStats is called, because the constructor does not set it.
	 */
	private Map<String, ObjectStatistics> objectStats; 
	
	public HDStatistics(final long objectCount, final long classCount, final long heapSize, final long gcRootCount, final long threadCount) {
		this.objectCount = objectCount;
		this.classCount	 = classCount;
		this.heapSize 	 = heapSize;
		this.gcRootCount = gcRootCount;
		this.threadCount = threadCount;
	}
	
	@Override
	public String toString() {
		// Treats heapSize as bytes and converts it to megabytes for display. The returned text
		// leaves out threadCount and objectStats.
		final float formattedHeapSize = BytesFormatter.convertTo(this.heapSize, BytesFormatter.Format.b, BytesFormatter.Format.mb);
		return "HDStatistics [objectCount=" + this.objectCount + ", classCount=" + this.classCount + ", heapSize=" + formattedHeapSize + "mb, gcRootCount=" + this.gcRootCount + "]";
	}
	
	public long getObjectCount() {
		return this.objectCount;
	}
	
	public void setObjectCount(final long objectCount) {
		this.objectCount = objectCount;
	}
	
	public long getClassCount() {
		return this.classCount;
	}
	
	public void setClassCount(final long classCount) {
		this.classCount = classCount;
	}
	
	public long getHeapSize() {
		return this.heapSize;
	}
	
	public void setHeapSize(final long heapSize) {
		this.heapSize = heapSize;
	}
	
	public long getGcRootCount() {
		return this.gcRootCount;
	}
	
	public void setGcRootCount(final long gcRootCount) {
		this.gcRootCount = gcRootCount;
	}

	public long getThreadCount() {
		return this.threadCount;
	}

	public void setThreadCount(final long threadCount) {
		this.threadCount = threadCount;
	}

	public Map<String, ObjectStatistics> getObjectStats() {
		return this.objectStats;
	}

	public void setObjectStats(final Map<String, ObjectStatistics> objectStats) {
		this.objectStats = objectStats;
	}
}
