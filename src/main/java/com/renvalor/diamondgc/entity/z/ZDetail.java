/*
 * Holds the six phase records of one ZGC cycle and derives the cycle's GCTime from them. Setters
 * fill each phase directly, while the relocation-preparation stage accumulates through
 * addConcurrentPrepareRelocation, so several reported sub-phases merge into one record.
 * computeGCTime reads the phases through getAllPhases, so its result reflects whatever has been
 * set when it is called.
 */
package com.renvalor.diamondgc.entity.z;

import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.Arrays;
import java.util.List;

/**
 * The phases of one ZGC cycle: three short pauses and the concurrent work between them. Any
 * phase may be null when the log did not report it.
 */
public class ZDetail extends GCEventDetail {

	/**
	 * Only pauseMarkStart, pauseMarkEnd and pauseRelocateStart count as STW time in computeGCTime;
	 * the other three make up the concurrent time.
	 */
	private GCPhaseDetail pauseMarkStart;
	private GCPhaseDetail concurrentMark;
	private GCPhaseDetail pauseMarkEnd;
	private GCPhaseDetail concurrentPrepareRelocation;
	private GCPhaseDetail pauseRelocateStart;
	private GCPhaseDetail concurrentRelocate;

	/**
	 * Always six entries in cycle order; missing phases are null.
	 */
	@Override
	public List<GCPhaseDetail> getAllPhases() {
		// Arrays.asList returns a fixed-size list, so callers can replace entries but cannot add
		// or remove them.
		return Arrays.asList(pauseMarkStart, concurrentMark, pauseMarkEnd, concurrentPrepareRelocation, pauseRelocateStart, concurrentRelocate);
	}

	/**
	 * Real time is the sum over all phases, STW time the sum of the three pauses and concurrent time
	 * the rest. Null when no phase has a time.
	 */
	public GCTime computeGCTime() {
		float real = 0f;
		// Separates a cycle whose phases all lack a time, which gives null, from one whose times
		// happen to add up to zero.
		boolean isAnyTime = false;
		for (GCPhaseDetail phase : getAllPhases()) {
			if (phase != null && phase.getGcTime() != null) {
				real += phase.getGcTime().getRealTime();
				isAnyTime = true;
			}
		}
		if (!isAnyTime) {
			return null;
		}
		float stw = 0f;
		// With pauses of 0.1, 0.2 and 0.05 and concurrent phases totalling 3.0, real is 3.35, stw
		// is 0.35 and concurrent time is 3.0.
		for (GCPhaseDetail phase : Arrays.asList(pauseMarkStart, pauseMarkEnd, pauseRelocateStart)) {
			if (phase != null && phase.getGcTime() != null) {
				stw += phase.getGcTime().getRealTime();
			}
		}
		GCTime gcTime = new GCTime(real);
		gcTime.setSTWTime(stw);
		// Math.max keeps the concurrent time from going negative if float rounding makes stw come
		// out slightly above real.
		gcTime.setConcurrentTime(Math.max(0f, real - stw));
		return gcTime;
	}

	/**
	 * Adds a concurrent phase of relocation preparation (reference processing, relocation set
	 * selection, ...) to the running total of that stage.
	 */
	public void addConcurrentPrepareRelocation(GCPhaseDetail phase) {
		if (phase == null) {
			return;
		}
		// The first phase passed becomes the stored record, and later phases are merged into it
		// with add, so that first object is modified by later calls.
		if (concurrentPrepareRelocation == null) {
			concurrentPrepareRelocation = phase;
		} else {
			concurrentPrepareRelocation.add(phase);
		}
	}

	public GCPhaseDetail getPauseMarkStart() {
		return pauseMarkStart;
	}

	public void setPauseMarkStart(GCPhaseDetail pauseMarkStart) {
		this.pauseMarkStart = pauseMarkStart;
	}

	public GCPhaseDetail getConcurrentMark() {
		return concurrentMark;
	}

	public void setConcurrentMark(GCPhaseDetail concurrentMark) {
		this.concurrentMark = concurrentMark;
	}

	public GCPhaseDetail getPauseMarkEnd() {
		return pauseMarkEnd;
	}

	public void setPauseMarkEnd(GCPhaseDetail pauseMarkEnd) {
		this.pauseMarkEnd = pauseMarkEnd;
	}

	public GCPhaseDetail getConcurrentPrepareRelocation() {
		return concurrentPrepareRelocation;
	}

	public GCPhaseDetail getPauseRelocateStart() {
		return pauseRelocateStart;
	}

	public void setPauseRelocateStart(GCPhaseDetail pauseRelocateStart) {
		this.pauseRelocateStart = pauseRelocateStart;
	}

	public GCPhaseDetail getConcurrentRelocate() {
		return concurrentRelocate;
	}

	public void setConcurrentRelocate(GCPhaseDetail concurrentRelocate) {
		this.concurrentRelocate = concurrentRelocate;
	}
}
