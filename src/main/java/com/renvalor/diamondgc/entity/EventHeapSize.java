/*
 * Holds three optional Long sizes: start heap, end heap and allocated, any of which may be null.
 * isAnyDataPresent reports whether at least one is set, toString prints only the non-null parts,
 * and equals compares all three with null matching only null.
 */
package com.renvalor.diamondgc.entity;

public class EventHeapSize {
	protected Long startHeapSize;
	protected Long endHeapSize;
	protected Long allocatedSize;
	public EventHeapSize() {
		
	}
	public EventHeapSize(Long startHeapSize, Long endHeapSize,
			Long allocatedSize) {
		this.startHeapSize = startHeapSize;
		this.endHeapSize = endHeapSize;
		this.allocatedSize = allocatedSize;
	}
	
	/**
	 * Returns true as soon as one field is non-null, so an instance built with the no-argument
	 * constructor reports false.
	 */
	public boolean isAnyDataPresent() {
		if(startHeapSize != null)
			return true;
		if(endHeapSize != null)
			return true;
		if(allocatedSize != null)
			return true;
		return false;
	}
	public Long getStartHeapSize() {
		return startHeapSize;
	}
	
	@Override
	public String toString() {
		// With start 100, end 40 and allocated 200 this gives 100->40(200); with only end 40 it
		// gives just 40, and with all three null it gives an empty string.
		StringBuilder builder = new StringBuilder();
		if(startHeapSize != null) {
			builder.append(startHeapSize + "->");
		}
		if(endHeapSize != null) {
			builder.append(endHeapSize);
		}
		// Rendered as startHeap->endHeap(allocation)
		if(allocatedSize != null) {
			builder.append( "(" +allocatedSize + ")");
		}
		return builder.toString();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof test lets a subclass instance compare equal when its three fields match.
		if (!(obj instanceof EventHeapSize))
			return false;
		EventHeapSize other = (EventHeapSize) obj;
		if (allocatedSize == null) {
			if (other.allocatedSize != null)
				return false;
		} else if (!allocatedSize.equals(other.allocatedSize))
			return false;
		if (endHeapSize == null) {
			if (other.endHeapSize != null)
				return false;
		} else if (!endHeapSize.equals(other.endHeapSize))
			return false;
		if (startHeapSize == null) {
			if (other.startHeapSize != null)
				return false;
		} else if (!startHeapSize.equals(other.startHeapSize))
			return false;
		return true;
	}
	public void setStartHeapSize(Long startHeapSize) {
		this.startHeapSize = startHeapSize;
	}
	public Long getEndHeapSize() {
		return endHeapSize;
	}
	public void setEndHeapSize(Long endHeapSize) {
		this.endHeapSize = endHeapSize;
	}
	public Long getAllocatedSize() {
		return allocatedSize;
	}
	public void setAllocatedSize(Long allocatedSize) {
		this.allocatedSize = allocatedSize;
	}

}
