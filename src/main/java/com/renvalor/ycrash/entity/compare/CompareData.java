/*
 * Holds one pair as plain Objects, so the reader must know what type each side is before casting.
 * The pair cannot change after construction.
 */
package com.renvalor.ycrash.entity.compare;

/**
 * The baseline and the benchmark value of one compared item; either side is null when that
 * incident lacks it.
 */
public class CompareData {

	private Object baseline;
	private Object benchmark;

	public CompareData(Object baseline, Object benchmark) {
		this.baseline = baseline;
		this.benchmark = benchmark;
	}

	public Object getBaseline() {
		return baseline;
	}

	public Object getBenchmark() {
		return benchmark;
	}
}
