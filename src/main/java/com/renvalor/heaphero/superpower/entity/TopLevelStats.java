/*
 * Plain mutable bean carrying the headline numbers of one heap dump: file name, time stamp, JVM
 * version, counts, sizes, percentages and a few JVM settings. Each field is set and read only
 * through its own getter and setter, and the class computes nothing. Derived values such as totals
 * and percentages are therefore exactly what callers stored, and no relation between them is
 * checked. Numeric fields start at zero and object fields at null until set.
 */
package com.renvalor.heaphero.superpower.entity;

import java.util.Date;

public class TopLevelStats {

	private String fileName;
	/**
	 * The Date is stored and returned as the same reference, so a caller that changes it
	 * afterwards also changes what this object reports.
	 */
	private Date timeStamp;
	private String JVMVersion;

	// Instance counts
	private long instancesCount;
	/**
	 * Counts are longs, so their values may exceed Integer.MAX_VALUE.
	 */
	private long objectArraysCount;
	private long primitiveArrayCount;
	/**
	 * Stored as given and never recomputed from the three counts above, so it matches their sum
	 * only if the caller sets it that way.
	 */
	private long totalCount;

	// Instance Sizes
	private long instancesSize;
	private long objectArraysSize;
	private long primitiveArraysSize;
	/**
	 * Like totalCount, this is set independently instead of being summed from the three sizes
	 * above.
	 */
	private long totalSize;

	// Percentages
	private double instancesSizePercentage;
	/**
	 * Percentages are stored as doubles with no scale enforced here, so whether they run from 0 to
	 * 1 or from 0 to 100 depends on the code that sets them.
	 */
	private double objectArraysSizePercentage;
	private double primitiveArraysSizePercentage;
	private double totalSizePercentage;

	// Objects counts
	private long liveObjectsCount;
	private long garbageObjectsCount;
	/**
	 * Zero until set, and not derived from the live and garbage counts.
	 */
	private long totalObjectsCount;

	// Objects Sizes
	private long liveObjectsSize;
	private long garbageObjectsSize;
	private long totalObjectsSize;

	// Percentages
	private double liveObjectsSizePercentage;
	/**
	 * Held as given, with no check that the live and garbage percentages add up to the total.
	 */
	private double garbageObjectsSizePercentage;
	private double totalObjectsSizePercentage;

	// JVM stats
	private long classCount;
	/**
	 * Thread count is an int while classCount is a long, so a thread count above Integer.MAX_VALUE
	 * cannot be stored here.
	 */
	private int threadCount;
	/**
	 * Stored as int with no unit or range check.
	 */
	private int jvmPointerSize;
	private int objectHeaderSize;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getJVMVersion() {
		return JVMVersion;
	}

	public void setJVMVersion(String jVMVersion) {
		this.JVMVersion = jVMVersion;
	}

	public long getInstancesCount() {
		return instancesCount;
	}

	public void setInstancesCount(long instancesCount) {
		this.instancesCount = instancesCount;
	}

	public long getObjectArraysCount() {
		return objectArraysCount;
	}

	public void setObjectArraysCount(long objectArraysCount) {
		this.objectArraysCount = objectArraysCount;
	}

	/**
	 * The accessor name is singular here while the size accessors use PrimitiveArrays, so bean
	 * introspection sees this property as primitiveArrayCount.
	 */
	public long getPrimitiveArrayCount() {
		return primitiveArrayCount;
	}

	public void setPrimitiveArrayCount(long primitiveArrayCount) {
		this.primitiveArrayCount = primitiveArrayCount;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public long getInstancesSize() {
		return instancesSize;
	}

	public void setInstancesSize(long instancesSize) {
		this.instancesSize = instancesSize;
	}

	public long getObjectArraysSize() {
		return objectArraysSize;
	}

	public void setObjectArraysSize(long objectArraysSize) {
		this.objectArraysSize = objectArraysSize;
	}

	public long getPrimitiveArraysSize() {
		return primitiveArraysSize;
	}

	public void setPrimitiveArraysSize(long primitiveArraysSize) {
		this.primitiveArraysSize = primitiveArraysSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public double getInstancesSizePercentage() {
		return instancesSizePercentage;
	}

	public void setInstancesSizePercentage(double instancesSizePercentage) {
		this.instancesSizePercentage = instancesSizePercentage;
	}

	public double getObjectArraysSizePercentage() {
		return objectArraysSizePercentage;
	}

	/**
	 * The parameter is named objectArraySizePercentage, but the value goes into
	 * objectArraysSizePercentage, the field the getter above returns.
	 */
	public void setObjectArraysSizePercentage(double objectArraySizePercentage) {
		this.objectArraysSizePercentage = objectArraySizePercentage;
	}

	public double getPrimitiveArraysSizePercentage() {
		return primitiveArraysSizePercentage;
	}

	public void setPrimitiveArraysSizePercentage(double primitiveArraysSizePercentage) {
		this.primitiveArraysSizePercentage = primitiveArraysSizePercentage;
	}

	public double getTotalSizePercentage() {
		return totalSizePercentage;
	}

	public void setTotalSizePercentage(double totalSizePercentage) {
		this.totalSizePercentage = totalSizePercentage;
	}

	public long getLiveObjectsCount() {
		return liveObjectsCount;
	}

	public void setLiveObjectsCount(long liveObjectsCount) {
		this.liveObjectsCount = liveObjectsCount;
	}

	public long getGarbageObjectsCount() {
		return garbageObjectsCount;
	}

	public void setGarbageObjectsCount(long garbageObjectsCount) {
		this.garbageObjectsCount = garbageObjectsCount;
	}

	public long getTotalObjectsCount() {
		return totalObjectsCount;
	}

	public void setTotalObjectsCount(long totalObjectsCount) {
		this.totalObjectsCount = totalObjectsCount;
	}

	public long getLiveObjectsSize() {
		return liveObjectsSize;
	}

	public void setLiveObjectsSize(long liveObjectsSize) {
		this.liveObjectsSize = liveObjectsSize;
	}

	public long getGarbageObjectsSize() {
		return garbageObjectsSize;
	}

	public void setGarbageObjectsSize(long garbageObjectsSize) {
		this.garbageObjectsSize = garbageObjectsSize;
	}

	public long getTotalObjectsSize() {
		return totalObjectsSize;
	}

	public void setTotalObjectsSize(long totalObjectsSize) {
		this.totalObjectsSize = totalObjectsSize;
	}

	public double getLiveObjectsSizePercentage() {
		return liveObjectsSizePercentage;
	}

	public void setLiveObjectsSizePercentage(double liveObjectsSizePercentage) {
		this.liveObjectsSizePercentage = liveObjectsSizePercentage;
	}

	public double getGarbageObjectsSizePercentage() {
		return garbageObjectsSizePercentage;
	}

	public void setGarbageObjectsSizePercentage(double garbageObjectsSizePercentage) {
		this.garbageObjectsSizePercentage = garbageObjectsSizePercentage;
	}

	public double getTotalObjectsSizePercentage() {
		return totalObjectsSizePercentage;
	}

	public void setTotalObjectsSizePercentage(double totalObjectsSizePercentage) {
		this.totalObjectsSizePercentage = totalObjectsSizePercentage;
	}

	public int getJvmPointerSize() {
		return jvmPointerSize;
	}

	public void setJvmPointerSize(int jvmPointerSize) {
		this.jvmPointerSize = jvmPointerSize;
	}

	public int getObjectHeaderSize() {
		return objectHeaderSize;
	}

	public void setObjectHeaderSize(int objectHeaderSize) {
		this.objectHeaderSize = objectHeaderSize;
	}

	public long getClassCount() {
		return classCount;
	}

	public void setClassCount(long classCount) {
		this.classCount = classCount;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

}
