/*
 * Accumulates one histogram row. The size and count start at zero and grow through addSize and
 * incrementCount, once per unit of the class, while the percentage is set separately. For three
 * units of 16, 16 and 24 bytes, the row ends with count 3 and size 56.
 */
package com.renvalor.heaphero.entity;

import java.io.Serializable;

/**
 * One row of a class histogram: the class, the kind of its units, how many there are, their total
 * shallow size and their share of the heap in percent.
 */
public class ObjectStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	private String						className;
	private MemoryUnit.MemoryUnitType	type;
	private long						size;
	private long						count;
	private float						percentage;

	/**
	 * Leaves className and type null; only className has a setter, so type stays null when this
	 * constructor is used.
	 */
	public ObjectStatistics() {
	}

	public ObjectStatistics(final String className, final MemoryUnit.MemoryUnitType type) {
		this.className	= className;
		this.type		= type;
	}

	public String getClassName() {
		return this.className;
	}

	public void setClassName(final String className) {
		this.className = className;
	}

	public MemoryUnit.MemoryUnitType getType() {
		return this.type;
	}

	public long getSize() {
		return this.size;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	/**
	 * Adds the shallow size of one more unit of this class.
	 */
	public void addSize(final long size) {
		this.size += size;
	}

	public long getCount() {
		return this.count;
	}

	public void setCount(final long count) {
		this.count = count;
	}

	public void incrementCount() {
		this.count++;
	}

	public float getPercentage() {
		return this.percentage;
	}

	public void setPercentage(final float percentage) {
		this.percentage = percentage;
	}
}
