/*
 * Swaps the arguments to Float.compare, so cpu 80 sorts before 20 and NaN comes first.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.Comparator;

/**
 * Orders rows highest CPU first.
 */
public class CPUSorter implements Comparator<TaskTableRow> {
	@Override
	public int compare(TaskTableRow a, TaskTableRow b) {
		return Float.compare(b.getCpu(), a.getCpu());
	}
}
