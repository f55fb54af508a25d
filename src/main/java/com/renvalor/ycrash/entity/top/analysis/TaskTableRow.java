/*
 * Built around a process id and then filled in by its caller. Setters overwrite the scalar fields,
 * and the two series are appended to through the lists their getters return. Those lists are
 * created empty when the object is built, so they are never null; rcaReportItems is the only
 * collection that can be null.
 */
package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskType;

import java.util.ArrayList;
import java.util.List;

/**
 * One process (or thread, for top -H) across all top snapshots: its average CPU and memory, one
 * data point per snapshot, and the latest user, command, CPU time and state seen.
 */
public class TaskTableRow {

	private long processId;
	private String user;
	private String command;
	private String duration;
	private long durationInms;
	private TaskType processStatus;
	private float cpu;
	private float memory;
	/**
	 * Created eagerly, so callers add points straight to the list returned by getCpuStats or
	 * getMemoryStats.
	 */
	private List<DataPoint<Float>> cpuStats = new ArrayList<>();
	private List<DataPoint<Float>> memoryStats = new ArrayList<>();
	/**
	 * Stays null until the first addRCAReportItem call, so a reader must treat null as meaning no
	 * items.
	 */
	private List<Integer> rcaReportItems;

	public TaskTableRow(long processId) {
		this.processId = processId;
	}

	/**
	 * Remembers the number of an RCA report item raised for this row.
	 */
	public void addRCAReportItem(Integer itemNumber) {
		// Created only on the first add, so rows without RCA items carry no list. Duplicates are
		// not filtered, so the same item number added twice appears twice.
		if (rcaReportItems == null) {
			rcaReportItems = new ArrayList<>();
		}
		rcaReportItems.add(itemNumber);
	}

	public long getProcessId() {
		return processId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * CPU time as top printed it, e.g. "0:44.77".
	 */
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * CPU time in milliseconds, set separately from duration. Nothing here keeps the two in step;
	 * for example, reading "0:44.77" as minutes and seconds would give 44770, but that conversion
	 * is up to the caller.
	 */
	public long getDurationInms() {
		return durationInms;
	}

	public void setDurationInms(long durationInms) {
		this.durationInms = durationInms;
	}

	public TaskType getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(TaskType processStatus) {
		this.processStatus = processStatus;
	}

	/**
	 * Average CPU % over the snapshots that list this process.
	 */
	public float getCpu() {
		return cpu;
	}

	public void setCpu(float cpu) {
		this.cpu = cpu;
	}

	/**
	 * Average memory over the snapshots that list this process.
	 */
	public float getMemory() {
		return memory;
	}

	public void setMemory(float memory) {
		this.memory = memory;
	}

	/**
	 * One point per snapshot, in snapshot order; 0 where the snapshot does not list the process.
	 */
	public List<DataPoint<Float>> getCpuStats() {
		return cpuStats;
	}

	public List<DataPoint<Float>> getMemoryStats() {
		return memoryStats;
	}

	public List<Integer> getRcaReportItems() {
		return rcaReportItems;
	}
}
