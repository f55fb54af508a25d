/*
 * Collects the phases of one Shenandoah cycle as the log reports them and derives whole-cycle
 * figures from them. The parser fills phases through the setters. The two cleanup phases have no
 * setters and go through handleConcurrentCleanup, which picks early or late from the phases
 * already seen, so phases must be set in log order. The aggregate methods walk getAllPhases, skip
 * null phases and null values, and return null when nothing is known. computeGCTime counts pause
 * phases as STW and the rest of the real time as concurrent.
 */
package com.renvalor.diamondgc.entity.shenandoah;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.Arrays;
import java.util.List;

/**
 * The phases of one Shenandoah cycle. Any phase may be null when the log did not report it.
 */
public class ShenandoahDetail extends GCEventDetail {

	private GCPhaseDetail pauseInitMark;
	private GCPhaseDetail concurrentMarking;
	private GCPhaseDetail pauseFinalMark;
	/**
	 * concurrentCleanupEarly and concurrentCleanupLate are written only by
	 * handleConcurrentCleanup.
	 */
	private GCPhaseDetail concurrentCleanupEarly;
	private GCPhaseDetail concurrentEvacuation;
	private GCPhaseDetail pauseInitUpdate;
	private GCPhaseDetail concurrentUpdate;
	private GCPhaseDetail pauseFinalUpdate;
	private GCPhaseDetail concurrentCleanupLate;
	private GCPhaseDetail concurrentReset;
	private GCPhaseDetail pauseDegeneratedGC;

	/**
	 * Always eleven entries in cycle order; missing phases are null.
	 */
	@Override
	public List<GCPhaseDetail> getAllPhases() {
		// getFirstAvailableTimeStamp and getFirstAvailableStartHeapSize rely on this order, so
		// "first" means the earliest phase in the cycle, starting with concurrentReset.
		return Arrays.asList(concurrentReset, pauseInitMark, concurrentMarking, pauseFinalMark, concurrentCleanupEarly,
				concurrentEvacuation, pauseInitUpdate, concurrentUpdate, pauseFinalUpdate, concurrentCleanupLate, pauseDegeneratedGC);
	}

	/**
	 * The subset counted as STW in computeGCTime; every one of them is also in getAllPhases, so in
	 * exact arithmetic the STW sum is never more than the real sum.
	 */
	private List<GCPhaseDetail> pausePhases() {
		return Arrays.asList(pauseInitMark, pauseFinalMark, pauseInitUpdate, pauseFinalUpdate, pauseDegeneratedGC);
	}

	/**
	 * A cleanup before evacuation has started is the early cleanup, any later one the late cleanup.
	 */
	public void handleConcurrentCleanup(GCPhaseDetail phase) {
		// Worked case: marking is set and a cleanup arrives before any evacuation or init-update,
		// so it becomes the early cleanup. Once concurrentEvacuation is set, the next cleanup
		// becomes the late one. A second early cleanup replaces the first.
		if (concurrentEvacuation == null && pauseInitUpdate == null) {
			concurrentCleanupEarly = phase;
		} else {
			concurrentCleanupLate = phase;
		}
	}

	/**
	 * Timestamp of the earliest phase that has one, or null.
	 */
	public GCEventCalendar getFirstAvailableTimeStamp() {
		for (GCPhaseDetail phase : getAllPhases()) {
			if (phase != null && phase.getWhen() != null) {
				return phase.getWhen();
			}
		}
		return null;
	}

	/**
	 * Start size of the earliest phase that has one, or null.
	 */
	public Long getFirstAvailableStartHeapSize() {
		for (GCPhaseDetail phase : getAllPhases()) {
			if (phase != null && phase.getOverallSize() != null && phase.getOverallSize().getStartHeapSize() != null) {
				return phase.getOverallSize().getStartHeapSize();
			}
		}
		return null;
	}

	/**
	 * Smallest end size over the phases; null when none is reported.
	 */
	public Long getMinimumEndHeapSize() {
		// Long.MAX_VALUE marks "nothing seen", so a cycle with no end sizes returns null instead
		// of that sentinel.
		long min = Long.MAX_VALUE;
		for (GCPhaseDetail phase : getAllPhases()) {
			if (phase != null && phase.getOverallSize() != null && phase.getOverallSize().getEndHeapSize() != null) {
				min = Math.min(min, phase.getOverallSize().getEndHeapSize());
			}
		}
		return min == Long.MAX_VALUE ? null : min;
	}

	/**
	 * Largest allocated size over the phases; null when none is reported or the largest is 0.
	 */
	public Long getMaximumAllocatedHeapSize() {
		// Long.MIN_VALUE marks "nothing seen". A largest size of 0 also returns null, so 0 is
		// treated as not reported.
		long max = Long.MIN_VALUE;
		for (GCPhaseDetail phase : getAllPhases()) {
			if (phase != null && phase.getOverallSize() != null && phase.getOverallSize().getAllocatedSize() != null) {
				max = Math.max(max, phase.getOverallSize().getAllocatedSize());
			}
		}
		return (max == 0 || max == Long.MIN_VALUE) ? null : max;
	}

	/**
	 * Real time is the sum over all phases, STW time the sum over the pause phases and concurrent
	 * time the rest.
	 */
	public GCTime computeGCTime() {
		// Worked case: init mark 0.002, marking 0.050 and final mark 0.003 give real 0.055, STW
		// 0.005 (both pauses) and concurrent 0.050.
		float real = 0f;
		float stw = 0f;
		for (GCPhaseDetail phase : getAllPhases()) {
			if (phase != null && phase.getGcTime() != null) {
				real += phase.getGcTime().getRealTime();
			}
		}
		for (GCPhaseDetail phase : pausePhases()) {
			if (phase != null && phase.getGcTime() != null) {
				stw += phase.getGcTime().getRealTime();
			}
		}
		// The returned time has only real, STW and concurrent set, so user and sys stay 0 and its
		// howManyFieldsSet is 3.
		GCTime gcTime = new GCTime(real);
		gcTime.setSTWTime(stw);
		// Float rounding can leave real slightly below STW, so the difference is clamped at 0 to
		// keep concurrent time from going negative.
		gcTime.setConcurrentTime(Math.max(0f, real - stw));
		return gcTime;
	}

	public GCPhaseDetail getPauseInitMark() {
		return pauseInitMark;
	}

	public void setPauseInitMark(GCPhaseDetail pauseInitMark) {
		this.pauseInitMark = pauseInitMark;
	}

	public GCPhaseDetail getConcurrentMarking() {
		return concurrentMarking;
	}

	public void setConcurrentMarking(GCPhaseDetail concurrentMarking) {
		this.concurrentMarking = concurrentMarking;
	}

	public GCPhaseDetail getPauseFinalMark() {
		return pauseFinalMark;
	}

	public void setPauseFinalMark(GCPhaseDetail pauseFinalMark) {
		this.pauseFinalMark = pauseFinalMark;
	}

	public GCPhaseDetail getConcurrentEvacuation() {
		return concurrentEvacuation;
	}

	public void setConcurrentEvacuation(GCPhaseDetail concurrentEvacuation) {
		this.concurrentEvacuation = concurrentEvacuation;
	}

	public GCPhaseDetail getPauseInitUpdate() {
		return pauseInitUpdate;
	}

	public void setPauseInitUpdate(GCPhaseDetail pauseInitUpdate) {
		this.pauseInitUpdate = pauseInitUpdate;
	}

	public GCPhaseDetail getConcurrentUpdate() {
		return concurrentUpdate;
	}

	public void setConcurrentUpdate(GCPhaseDetail concurrentUpdate) {
		this.concurrentUpdate = concurrentUpdate;
	}

	public GCPhaseDetail getPauseFinalUpdate() {
		return pauseFinalUpdate;
	}

	public void setPauseFinalUpdate(GCPhaseDetail pauseFinalUpdate) {
		this.pauseFinalUpdate = pauseFinalUpdate;
	}

	public GCPhaseDetail getConcurrentReset() {
		return concurrentReset;
	}

	public void setConcurrentReset(GCPhaseDetail concurrentReset) {
		this.concurrentReset = concurrentReset;
	}

	public GCPhaseDetail getPauseDegeneratedGC() {
		return pauseDegeneratedGC;
	}

	public void setPauseDegeneratedGC(GCPhaseDetail pauseDegeneratedGC) {
		this.pauseDegeneratedGC = pauseDegeneratedGC;
	}

	public GCPhaseDetail getConcurrentCleanupEarly() {
		return concurrentCleanupEarly;
	}

	public GCPhaseDetail getConcurrentCleanupLate() {
		return concurrentCleanupLate;
	}
}
