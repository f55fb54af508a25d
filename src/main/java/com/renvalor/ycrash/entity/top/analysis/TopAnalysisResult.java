/*
 * Gathers the output of one top analysis through setters, and everything is null until set.
 * Reading a memory series by index next to getTopDataTimestamps works only when both have one
 * entry per snapshot. The memory series skip snapshots that report no memory, so the indices may
 * not line up.
 */
package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.common.entity.OSType;
import com.renvalor.ycrash.entity.top.DataPoint;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Result of analysing the top snapshots of one capture: a row per process id and series per
 * snapshot. Series are null when no snapshot had the data.
 */
public class TopAnalysisResult {

	/**
	 * Keyed by process id. Each row carries that process's averages and its per-snapshot points.
	 */
	private Map<Long, TaskTableRow> table;
	/**
	 * Records which platform's top output produced the data. This matters because TopTask memory
	 * is either %MEM or bytes, depending on the platform.
	 */
	private OSType topDataType;
	private List<Calendar> topDataTimestamps;
	private List<DataPoint<Double>> usedMemoryStats;
	private List<DataPoint<Double>> totalMemoryStats;
	private List<DataPoint<Integer>> usersStats;

	public Map<Long, TaskTableRow> getTable() {
		return table;
	}

	public void setTable(Map<Long, TaskTableRow> table) {
		this.table = table;
	}

	public OSType getTopDataType() {
		return topDataType;
	}

	public void setTopDataType(OSType topDataType) {
		this.topDataType = topDataType;
	}

	/**
	 * The time of each snapshot, in order (an entry is null when its snapshot had no time).
	 */
	public List<Calendar> getTopDataTimestamps() {
		return topDataTimestamps;
	}

	public void setTopDataTimestamps(List<Calendar> topDataTimestamps) {
		this.topDataTimestamps = topDataTimestamps;
	}

	/**
	 * Used memory of the host in bytes, one point per snapshot that reports memory.
	 */
	public List<DataPoint<Double>> getUsedMemoryStats() {
		return usedMemoryStats;
	}

	public void setUsedMemoryStats(List<DataPoint<Double>> usedMemoryStats) {
		this.usedMemoryStats = usedMemoryStats;
	}

	/**
	 * Total memory of the host in bytes, one point per snapshot that reports memory.
	 */
	public List<DataPoint<Double>> getTotalMemoryStats() {
		return totalMemoryStats;
	}

	public void setTotalMemoryStats(List<DataPoint<Double>> totalMemoryStats) {
		this.totalMemoryStats = totalMemoryStats;
	}

	/**
	 * Logged-in users per snapshot, for ResourcesHTMLReporter.buildUsersJSON.
	 */
	public List<DataPoint<Integer>> getUsersStats() {
		return usersStats;
	}

	public void setUsersStats(List<DataPoint<Integer>> usersStats) {
		this.usersStats = usersStats;
	}
}
