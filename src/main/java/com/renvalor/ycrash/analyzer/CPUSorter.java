package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.Comparator;

/**
 * Orders rows highest CPU first. Equal values never compare as 0.
 */
public class CPUSorter implements Comparator<TaskTableRow> {
	@Override
	public int compare(TaskTableRow a, TaskTableRow b) {
		return b.getCpu() > a.getCpu() ? 1 : -1;
	}
}
