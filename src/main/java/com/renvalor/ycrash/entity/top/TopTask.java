/*
 * Holds one task row. Each platform parser fills it either through the full constructor or,
 * starting from the empty one, through setters. priority, nice, virt, res and shr have no setters,
 * so with the empty constructor they stay null or 0.
 */
package com.renvalor.ycrash.entity.top;

/**
 * One process (or thread) row of a top snapshot. Memory holds what the parser read: %MEM on
 * Linux, Alpine and the Go agent, bytes on macOS and Windows.
 */
public class TopTask {

	private long pid;
	private String user;
	private String priority;
	private int nice;
	private double virt;
	private double res;
	private double shr;
	private TaskType taskType;
	private float cpu;
	private float mem;
	private String time;
	private String command;

	public TopTask() {
	}

	public TopTask(long pid, String user, String priority, int nice, double virt, double res, double shr,
			TaskType taskType, float cpu, float mem, String time, String command) {
		this.pid = pid;
		this.user = user;
		this.priority = priority;
		this.nice = nice;
		this.virt = virt;
		this.res = res;
		this.shr = shr;
		this.taskType = taskType;
		this.cpu = cpu;
		this.mem = mem;
		this.time = time;
		this.command = command;
	}

	public long getPid() {
		return pid;
	}

	/**
	 * Takes a boxed Long and unboxes it, so a null pid throws NullPointerException instead of
	 * being stored as 0.
	 */
	public void setPid(Long pid) {
		this.pid = pid;
	}

	/**
	 * Same as setPid; the macOS parser calls it by this name.
	 */
	public void setPId(Long pid) {
		// Delegates to setPid, so both names behave the same way on a null pid.
		setPid(pid);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPriority() {
		return priority;
	}

	public int getNice() {
		return nice;
	}

	public double getVirt() {
		return virt;
	}

	public double getRes() {
		return res;
	}

	public double getShr() {
		return shr;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public float getCpu() {
		return cpu;
	}

	/**
	 * A null CPU (a value the Windows parser could not read) is stored as 0.
	 */
	public void setCpu(Float cpu) {
		this.cpu = (cpu == null) ? 0f : cpu;
	}

	public float getMem() {
		return mem;
	}

	/**
	 * Unlike setCpu, this takes a primitive float, so there is no null case to handle and the
	 * caller must always supply a value.
	 */
	public void setMem(float mem) {
		this.mem = mem;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}
}
