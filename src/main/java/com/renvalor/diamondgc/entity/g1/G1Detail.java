/*
 * Collects the phases of one G1 collector event (initial mark, root region scanning, concurrent
 * marking, remark, cleanup and a catch-all concurrent phase), each held as a GCPhaseDetail that
 * may be null, and derives event-level figures from them. Callers fill phases through the setters,
 * and addConcurrentMarking folds repeated concurrent-marking records into one. The getters then
 * scan the phases in a fixed order, skipping any null phase or null value. Timestamp and start
 * size come from the first phase in a forward order, and end size from the first in reverse order.
 * Real times are summed into a GCTime split into stop-the-world and concurrent parts.
 */
package com.renvalor.diamondgc.entity.g1;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.ArrayList;
import java.util.List;

public class G1Detail extends GCEventDetail {

	/**
	 * Each phase is null until set, and every method below that reads a phase checks for null
	 * before using it.
	 */
	private GCPhaseDetail initialMark;
	private GCPhaseDetail rootRegionScanning;
	private GCPhaseDetail concurrentMarking;
	private GCPhaseDetail remark;
	private GCPhaseDetail cleanup;
	/**
	 * Returned by getAllPhases but left out of every time, size and timestamp computation in this
	 * class.
	 */
	private GCPhaseDetail catchAllConcurrent;
	/**
	 * Only stored and returned here; no computation in this class reads it.
	 */
	private boolean isConcurrentCycle;
	
	@Override
	public List<GCPhaseDetail> getAllPhases() {
		List<GCPhaseDetail>  phaseDetails = new ArrayList<GCPhaseDetail>();
		phaseDetails.add(initialMark);
		phaseDetails.add(rootRegionScanning);
		phaseDetails.add(concurrentMarking);
		phaseDetails.add(remark);
		phaseDetails.add(cleanup);
		phaseDetails.add(catchAllConcurrent);
		return phaseDetails;
	}
	

	/**
	 * A null argument is ignored. The first non-null record becomes the phase object itself, and
	 * each later one is passed to that object's add method, so the stored instance stays the first
	 * record given.
	 */
	public void addConcurrentMarking(GCPhaseDetail phaseDetail) {
		if (phaseDetail == null) {return;}
		if (concurrentMarking == null) {
			concurrentMarking = phaseDetail;
		} else {
			concurrentMarking.add(phaseDetail);
		}
	}
	
	/**
	 * Returns the first non-null timestamp in the order initial mark, concurrent marking, root
	 * region scanning, remark, cleanup, so concurrent marking is tried before root region
	 * scanning. Returns null when no phase has one.
	 */
	public GCEventCalendar getFirstAvailableTimeStamp() {
		if (initialMark != null && initialMark.getWhen() != null) {
			return initialMark.getWhen();
		} else if (concurrentMarking != null && concurrentMarking.getWhen() != null) {
			return concurrentMarking.getWhen();
		} else if (rootRegionScanning != null && rootRegionScanning.getWhen() != null) {
			return rootRegionScanning.getWhen();
		} else if (remark != null && remark.getWhen() != null) {
			return remark.getWhen();
		} else if (cleanup != null && cleanup.getWhen() != null) {
			return cleanup.getWhen();
		} else {
			return null;
		}
	}
	
	/**
	 * Uses the same forward order as the timestamp lookup. A phase counts only if it has both an
	 * overall size and a start heap size: for example, an initial mark with no size object falls
	 * through to concurrent marking.
	 */
	public Long getFirstAvailableStartHeapSize() {
		if (initialMark != null && initialMark.getOverallSize() != null && initialMark.getOverallSize().getStartHeapSize() != null) {
			return initialMark.getOverallSize().getStartHeapSize();
		} else if (concurrentMarking != null && concurrentMarking.getOverallSize() != null && concurrentMarking.getOverallSize().getStartHeapSize() != null) {
			return concurrentMarking.getOverallSize().getStartHeapSize();
		} else if (rootRegionScanning != null && rootRegionScanning.getOverallSize() != null && rootRegionScanning.getOverallSize().getStartHeapSize() != null) {
			return rootRegionScanning.getOverallSize().getStartHeapSize();
		} else if (remark != null && remark.getOverallSize() != null && remark.getOverallSize().getStartHeapSize() != null) {
			return remark.getOverallSize().getStartHeapSize();
		} else if (cleanup != null && cleanup.getOverallSize() != null && cleanup.getOverallSize().getStartHeapSize() != null) {
			return cleanup.getOverallSize().getStartHeapSize();
		} else {
			return null;
		}
	}
	
	/**
	 * Walks the phases in reverse (cleanup, remark, root region scanning, concurrent marking,
	 * initial mark) and returns the first end heap size found, or null.
	 */
	public Long getLastAvaialbleEndHeapSize() {
		if (cleanup != null && cleanup.getOverallSize() != null && cleanup.getOverallSize().getEndHeapSize() != null) {
			return cleanup.getOverallSize().getEndHeapSize();
		} else if (remark != null && remark.getOverallSize() != null && remark.getOverallSize().getEndHeapSize() != null) {
			return remark.getOverallSize().getEndHeapSize();
		} else if (rootRegionScanning != null && rootRegionScanning.getOverallSize() != null && rootRegionScanning.getOverallSize().getEndHeapSize() != null) {
			return rootRegionScanning.getOverallSize().getEndHeapSize();
		} else if (concurrentMarking != null && concurrentMarking.getOverallSize() != null && concurrentMarking.getOverallSize().getEndHeapSize() != null) {
			return concurrentMarking.getOverallSize().getEndHeapSize();
		} else if (initialMark != null && initialMark.getOverallSize() != null && initialMark.getOverallSize().getEndHeapSize() != null) {
			return initialMark.getOverallSize().getEndHeapSize();
		} else {
			return null;
		}
	}
	
	/**
	 * Takes the smallest end heap size over the five phases; for example, end sizes 500, 300 and
	 * 400 with the other phases missing give 300.
	 */
	public Long getMinimumEndHeapSize() {
		long min = Long.MAX_VALUE;
		if (initialMark != null && initialMark.getOverallSize() != null && initialMark.getOverallSize().getEndHeapSize() != null) {
			min = initialMark.getOverallSize().getEndHeapSize();
		} 
		if (concurrentMarking != null && concurrentMarking.getOverallSize() != null && concurrentMarking.getOverallSize().getEndHeapSize() != null) {
			min = (Math.min(min, concurrentMarking.getOverallSize().getEndHeapSize()));
		}
		if (rootRegionScanning != null && rootRegionScanning.getOverallSize() != null && rootRegionScanning.getOverallSize().getEndHeapSize() != null) {
			min = (Math.min(min, rootRegionScanning.getOverallSize().getEndHeapSize()));
		} 
		if (remark != null && remark.getOverallSize() != null && remark.getOverallSize().getEndHeapSize() != null) {
			min = (Math.min(min, remark.getOverallSize().getEndHeapSize()));
		} 
		if (cleanup != null && cleanup.getOverallSize() != null && cleanup.getOverallSize().getEndHeapSize() != null) {
			min = (Math.min(min, cleanup.getOverallSize().getEndHeapSize()));
		}
		// MAX_VALUE means no phase had an end size. A minimum of 0 is also reported as null, so a
		// single phase reporting 0 hides every other value.
		if (min == 0 || min == Long.MAX_VALUE) {
			return null;
		} else {
			return min;
		}
	}
	
	/**
	 * Takes the largest allocated size over the five phases; for example, allocated sizes 1024 and
	 * 2048 give 2048.
	 */
	public Long getMaximumAllocatedHeapSize() {
		long max = Long.MIN_VALUE;
		if (initialMark != null && initialMark.getOverallSize() != null && initialMark.getOverallSize().getAllocatedSize() != null) {
			max = initialMark.getOverallSize().getAllocatedSize();
		}
		if (concurrentMarking != null && concurrentMarking.getOverallSize() != null && concurrentMarking.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, concurrentMarking.getOverallSize().getAllocatedSize());
		}
		if (rootRegionScanning  != null && rootRegionScanning.getOverallSize() != null && rootRegionScanning.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, rootRegionScanning.getOverallSize().getAllocatedSize());
		}
		if (remark != null && remark.getOverallSize() != null && remark.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, remark.getOverallSize().getAllocatedSize());
		}
		if (cleanup != null && cleanup.getOverallSize() != null && cleanup.getOverallSize().getAllocatedSize() != null) {
			max = Math.max(max, cleanup.getOverallSize().getAllocatedSize());
		}
		// MIN_VALUE means no phase had an allocated size. A maximum of 0, meaning every reported
		// size was 0 or less, also yields null.
		if (max == 0 || max == Long.MIN_VALUE) {
			return null;
		} else {
			return max;
		}
	}

	/**
	 * Sums the real time of the five phases, counting a phase without a GCTime as 0. The catch-all
	 * concurrent phase is not included.
	 */
	protected float computeTotalGCTime() {
		float totalTime = 0.0f;
		totalTime += (initialMark != null && initialMark.getGcTime() != null) ? initialMark.getGcTime().getRealTime() : 0.0f;
		totalTime += (concurrentMarking != null && concurrentMarking.getGcTime() != null) ? concurrentMarking.getGcTime().getRealTime() : 0.0f;
		totalTime += (rootRegionScanning != null && rootRegionScanning.getGcTime() != null) ? rootRegionScanning.getGcTime().getRealTime() : 0.0f;
		totalTime += (remark != null && remark.getGcTime() != null) ? remark.getGcTime().getRealTime() : 0.0f;
		totalTime += (cleanup != null && cleanup.getGcTime() != null) ? cleanup.getGcTime().getRealTime() : 0.0f;
		return totalTime;
	}
	
	/**
	 * Sums only initial mark, remark and cleanup, the phases counted here as stop-the-world; root
	 * region scanning and concurrent marking stay out of this sum.
	 */
	protected float computeSTWGCTime() {
		float stwTime = 0.0f;
		stwTime += (initialMark != null && initialMark.getGcTime() != null) ? initialMark.getGcTime().getRealTime() : 0.0f;
		stwTime += (remark != null && remark.getGcTime() != null) ? remark.getGcTime().getRealTime() : 0.0f;
		stwTime += (cleanup != null && cleanup.getGcTime() != null) ? cleanup.getGcTime().getRealTime() : 0.0f;
		return stwTime;
	}
	
	/**
	 * Concurrent time is the difference of the two sums. For example, initial mark 0.01,
	 * concurrent marking 0.30, remark 0.02 and cleanup 0.005 give a total of 0.335, STW of 0.035
	 * and concurrent of 0.30.
	 */
	public GCTime computeGCTime() {
		float totalTime = computeTotalGCTime();
		float stwTime = computeSTWGCTime();
		float concurrentTime = 0.0f;
		
		// When no phase has a time, the result is null rather than a GCTime holding zeros.
		if (totalTime == 0.0f && stwTime ==  0.0f) {
			return null;
		}
		
		// Concurrent time stays 0 unless the total exceeds STW, so it is never negative.
		if (totalTime > stwTime) {
			concurrentTime = totalTime - stwTime;
		}
		
		GCTime gcTime = new GCTime(totalTime);
		gcTime.setSTWTime(stwTime);
		gcTime.setConcurrentTime(concurrentTime);
		return gcTime;
	}

	public GCPhaseDetail getInitialMark() {
		return initialMark;
	}

	public void setInitialMark(GCPhaseDetail initialMark) {
		this.initialMark = initialMark;
	}

	public GCPhaseDetail getRootRegionScanning() {
		return rootRegionScanning;
	}

	public void setRootRegionScanning(GCPhaseDetail rootRegionScanning) {
		this.rootRegionScanning = rootRegionScanning;
	}

	public GCPhaseDetail getConcurrentMarking() {
		return concurrentMarking;
	}

	/**
	 * Replaces the phase outright, whereas addConcurrentMarking keeps an existing one and adds to
	 * it.
	 */
	public void setConcurrentMarking(GCPhaseDetail concurrentMarking) {
		this.concurrentMarking = concurrentMarking;
	}

	public GCPhaseDetail getRemark() {
		return remark;
	}

	public void setRemark(GCPhaseDetail remark) {
		this.remark = remark;
	}

	public GCPhaseDetail getCleanup() {
		return cleanup;
	}

	public void setCleanup(GCPhaseDetail cleanup) {
		this.cleanup = cleanup;
	}

	public GCPhaseDetail getCatchAllConcurrent() {
		return catchAllConcurrent;
	}

	public void setCatchAllConcurrent(GCPhaseDetail catchAllConcurrent) {
		this.catchAllConcurrent = catchAllConcurrent;
	}


	public boolean isConcurrentCycle() {
		return isConcurrentCycle;
	}

	public void setConcurrentCycle(boolean isConcurrentCycle) {
		this.isConcurrentCycle = isConcurrentCycle;
	}
	
	

}
