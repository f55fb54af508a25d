package com.renvalor.ycrash.analyzer;

import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.Comparator;

/**
 * Orders rows highest memory first. Equal values never compare as 0.
 */
public class MemorySorter implements Comparator<TaskTableRow> {
	@Override
	public int compare(TaskTableRow a, TaskTableRow b) {
		return b.getMemory() > a.getMemory() ? 1 : -1;
	}
}
