/*
 * Extends the heap size record with G1 region counts. An event is built either from byte sizes or
 * from region counts, and computeRegionSize later turns the counts into sizes once the region size
 * is known. isRegionCountPresent lets callers decide whether that conversion applies.
 */
package com.renvalor.diamondgc.entity.g1;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class G1EventHeapSize extends EventHeapSize {
	
	private static final Logger s_logger = LogManager.getLogger(G1EventHeapSize.class);
	
	// Region counts are kept alongside the heap sizes. When none of the heap sizes
	// (startHeapSize, endHeapSize, allocatedSize) is known, computeRegionSize() derives
	// them from the region counts and the heap region size.
	
	private int startRegionCount;
	private int endRegionCount;
	private int allocatedRegionCount;

	public G1EventHeapSize(Long startHeapSize, Long endHeapSize, Long allocatedSize) {
		super(startHeapSize, endHeapSize, allocatedSize);
	}

	public G1EventHeapSize(int startRegionCount, int endRegionCount, int allocatedRegionCount) {
		super();
		this.startRegionCount = startRegionCount;
		this.endRegionCount = endRegionCount;
		this.allocatedRegionCount = allocatedRegionCount;
	}

	/**
	 * Fills sizes only when all three are null, so sizes supplied through the byte constructor are
	 * never overwritten. Each int count is widened to long before multiplying; for example, 12
	 * regions with a region size of 1048576 give 12582912. Failures are logged, not thrown.
	 */
	public void computeRegionSize(long regionSize) {
		try {
			if (this.startHeapSize == null && this.endHeapSize == null && this.allocatedSize == null) {
				this.startHeapSize = startRegionCount * regionSize;
				this.endHeapSize = endRegionCount * regionSize;
				this.allocatedSize = allocatedRegionCount * regionSize;
			}
		} catch (Exception e) {
			s_logger.error("Failed to computeRegionSize: " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	/**
	 * True when any of the three counts is above zero; counts of zero or below are treated as
	 * absent.
	 */
	public boolean isRegionCountPresent() {
		if (startRegionCount > 0) {return Boolean.TRUE;} 
		if (endRegionCount > 0) {return Boolean.TRUE;} 
		if (allocatedRegionCount > 0) {return Boolean.TRUE;} 
		return Boolean.FALSE;
	}

	public int getStartRegionCount() {
		return startRegionCount;
	}

	public void setStartRegionCount(int startRegionCount) {
		this.startRegionCount = startRegionCount;
	}

	public int getEndRegionCount() {
		return endRegionCount;
	}

	public void setEndRegionCount(int endRegionCount) {
		this.endRegionCount = endRegionCount;
	}

	public int getAllocatedRegionCount() {
		return allocatedRegionCount;
	}

	public void setAllocatedRegionCount(int allocatedRegionCount) {
		this.allocatedRegionCount = allocatedRegionCount;
	}

	/**
	 * Sets all three counts at once. Sizes already derived are not updated until computeRegionSize
	 * runs again, and then only if all three sizes are still null.
	 */
	public void setRegionCounts(int startRegionCount, int endRegionCount, int allocatedRegionCount) {
		this.startRegionCount = startRegionCount;
		this.endRegionCount = endRegionCount;
		this.allocatedRegionCount = allocatedRegionCount;
	}
	
	

}
