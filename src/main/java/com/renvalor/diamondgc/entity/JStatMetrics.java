/*
 * Holds jstat rows in the order they were added and turns them into totals for the interval they
 * cover. Each Sample maps printed column names to values. growth takes the last sample minus the
 * first, so samples must be added in time order. A missing column reads as 0, so a column absent
 * from the output adds nothing.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Samples read from "jstat -gc" or "jstat -gcutil" output. Counters in jstat are cumulative since
 * JVM start, so totals here are the growth from the first to the last sample.
 */
public class JStatMetrics {

	/**
	 * One jstat row: column name to value, as printed.
	 */
	public static class Sample {
		/**
		 * columns and values are parallel lists, so index i of one names index i of the other.
		 */
		private final List<String> columns;
		private final List<Float> values;

		public Sample(List<String> columns, List<Float> values) {
			this.columns = columns;
			this.values = values;
		}

		/**
		 * The value of a column, or 0 when the column is absent.
		 */
		public float get(String column) {
			int index = columns.indexOf(column);
			// The size check covers a row with fewer values than column names; such a column reads
			// as 0.
			return (index == -1 || index >= values.size()) ? 0f : values.get(index);
		}

		public boolean has(String column) {
			return columns.contains(column);
		}
	}

	private List<Sample> samples = new ArrayList<>();

	public void addSample(Sample sample) {
		samples.add(sample);
	}

	public List<Sample> getSamples() {
		return samples;
	}

	/**
	 * GC time in seconds (column GCT) spent between the first and the last sample; the last
	 * sample's value when there is only one.
	 */
	public float computeTotalGCTime() {
		return growth("GCT");
	}

	/**
	 * Number of collections (YGC + FGC + CGC) between the first and the last sample.
	 */
	public float computeTotalGCCount() {
		// CGC is absent from some jstat output; get then returns 0, so the sum is YGC plus FGC
		// alone.
		return growth("YGC") + growth("FGC") + growth("CGC");
	}

	/**
	 * Worked case: GCT 1.5 in the first sample and 4.0 in the last gives 2.5; a single sample
	 * gives its raw value, and no samples give 0.
	 */
	private float growth(String column) {
		if (samples.isEmpty()) {
			return 0f;
		}
		Sample last = samples.get(samples.size() - 1);
		if (samples.size() == 1) {
			return last.get(column);
		}
		return last.get(column) - samples.get(0).get(column);
	}
}
