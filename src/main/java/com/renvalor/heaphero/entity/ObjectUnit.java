/*
 * Holds one heap object's trimmed field count, retained size and the summed sizes of its children
 * at degrees one to three. A degree whose slot is still -1 has no size recorded and is left out of
 * childrenSizeSum.
 */
package com.renvalor.heaphero.entity;

/**
 * Heap object unit holding the trimmed field count, retained size and children sizes by degree.
 */

public class ObjectUnit extends MemoryUnit {

	protected int							trimmedFieldCount;
	protected long[]						childrenSizeByDegree;
	protected long							retainedSize;
	
	public ObjectUnit() {
		// -1 marks a degree with no size set yet.
		this.childrenSizeByDegree	= new long[]{-1, -1, -1};		// degree 1, 2, 3
	}
	
	public ObjectUnit(final String address, final Integer className) {
		// Unboxes className, so a null value throws NullPointerException here.
		super(address, className.intValue());
		this.childrenSizeByDegree	= new long[]{-1, -1, -1};
	}
	
	public long childrenSizeSum() {
		long childrenSizeSum = 0;
		for (final long childrenSize : this.childrenSizeByDegree) {
			// Skips unset degrees: {100, -1, 40} sums to 140.
			if(childrenSize != -1) {
				childrenSizeSum += childrenSize;
			}
		}
		
		return childrenSizeSum;
	}
	
	public void incTrimmedFieldCount() {
		this.trimmedFieldCount++;
	}

	@Override
	public MemoryUnit.MemoryUnitType getType() {
		return MemoryUnit.MemoryUnitType.OBJ;
	}
	
	@Override
	public int getTrimmedFieldCount() {
		return this.trimmedFieldCount;
	}
	
	@Override
	public long getRetainedSize() {
		return this.retainedSize;
	}
	
	public long[] getChildrenSizeByDegree() {
		return this.childrenSizeByDegree;
	}

	public void setChildrenSizeByDegree(final long[] childrenSize) {
		this.childrenSizeByDegree = childrenSize;
	}

	public void setRetainedSize(final long retainedSize) {
		this.retainedSize = retainedSize;
	}
	
	public void setTrimmedFieldCount(final int trimmedFieldCount) {
		this.trimmedFieldCount = trimmedFieldCount;
	}
}
