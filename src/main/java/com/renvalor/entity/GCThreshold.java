/*
 * Immutable holder of one pause limit for a single analysis, set once at construction. The given
 * float is stored as it is, and values of 0 or less mean no limit.
 */
package com.renvalor.entity;

/**
 * GC limits given for one analysis (e.g. by an API key's settings). A pause time limit above 0
 * replaces the app's GC_MAX_PAUSE_TIME threshold (LongPauseAnalyzer).
 */
public class GCThreshold {

	private final float pauseTimeLimit;

	/**
	 * @param pauseTimeLimit the pause, in seconds, from which a GC pause counts as long; 0 or less
	 *        for none.
	 */
	public GCThreshold(float pauseTimeLimit) {
		this.pauseTimeLimit = pauseTimeLimit;
	}

	public float getPauseTimeLimit() {
		return pauseTimeLimit;
	}
}
