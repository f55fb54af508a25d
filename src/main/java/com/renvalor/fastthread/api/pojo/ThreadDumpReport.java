package com.renvalor.fastthread.api.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Report of a single thread dump.
 */
public class ThreadDumpReport {
	
	/**
	 * Type of JVM in which this dump was taken.
	 */
	private String JVMType;

	/**
	 * Timestamp of when this thread dump was taken.
	 */
	private String timestamp;
	
	/**
	 * List of problems identified in this thread dump.
	 */
	private List<com.renvalor.framework.api.pojo.Problem> problem;
	/**
	 * All the threads that are present in this thread dump grouped by state.
	 */
	private List<ThreadsState> threadState;

	/**
	 * Threads having exactly the same lines of code in their stack-trace.
	 */
	private List<ThreadsStackTrace> repeatingStackTrace;
	
	/**
	 * Most used methods, with the threads executing them.
	 */
	private List<ThreadsMethod> mostUsedMethod;
	
	/** 
	 * Threads grouped by the length of their stack-trace.
	 */
	private List<ThreadsLength> stackLength;
	/**
	 * Total threads in this thread dump
	 */
	private Integer threadCount;
	
	/**
	 * Threads grouped by thread group.
	 */
	private List<ThreadGroup> threadGroup;
	/**
	 * Number of GC threads.
	 */
	private Integer gcThreadsCount;
	
	/**
	 * Locks with the number of threads blocked on them.
	 */
	private List<BlockedThreads> blockedBlocker;
	
	/**
	 * Per-thread resource entries of this dump, set only through the setter.
	 */
	private List<ThreadResource> threadResources;
	
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * Accessor names follow JVMType as written, keeping the upper-case prefix.
	 */
	public String getJVMType() {
		return JVMType;
	}
	public void setJVMType(String jVMType) {
		JVMType = jVMType;
	}
	/**
	 * The field name is singular while the accessors are plural. Keep this in mind when renaming
	 * either side.
	 */
	public List<ThreadsState> getThreadStates() {
		return threadState;
	}
	public void setThreadStates(List<ThreadsState> threadStates) {
		this.threadState = threadStates;
	}
	public List<ThreadsStackTrace> getRepeatingStackTraces() {
		return repeatingStackTrace;
	}
	public void setRepeatingStackTraces(List<ThreadsStackTrace> repeatingStackTraces) {
		this.repeatingStackTrace = repeatingStackTraces;
	}
	public List<ThreadsMethod> getMostUsedMethods() {
		return mostUsedMethod;
	}
	public void setMostUsedMethods(List<ThreadsMethod> mostUsedMethods) {
		this.mostUsedMethod = mostUsedMethods;
	}
	public Integer getGcThreadsCount() {
		return gcThreadsCount;
	}
	public void setGcThreadsCount(Integer gcThreadsCount) {
		this.gcThreadsCount = gcThreadsCount;
	}
	public List<BlockedThreads> getBlockedBlocker() {
		return blockedBlocker;
	}
	public void setBlockedBlocker(List<BlockedThreads> blockedBlocker) {
		this.blockedBlocker = blockedBlocker;
	}
	public List<com.renvalor.framework.api.pojo.Problem> getProblem() {
		return problem;
	}
	public void setProblem(List<com.renvalor.framework.api.pojo.Problem> problems) {
		this.problem = problems;
	}
	public Integer getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}
	public List<ThreadGroup> getThreadGroups() {
		return threadGroup;
	}
	public void setThreadGroups(List<ThreadGroup> threadGroups) {
		this.threadGroup = threadGroups;
	}
	public List<ThreadsLength> getStackLength() {
		return stackLength;
	}
	public void setStackLength(List<ThreadsLength> stackLength) {
		this.stackLength = stackLength;
	}
	public List<ThreadResource> getThreadResources() {
		return threadResources;
	}
	public void setThreadResources(List<ThreadResource> threadResources) {
		this.threadResources = threadResources;
	}
	/**
	 * Same rule as the response-level merge: null input is ignored, the list is created lazily,
	 * and entries are appended without removing duplicates.
	 */
	public void addProblems(List<com.renvalor.framework.api.pojo.Problem> targetProblems) {
		if(targetProblems==null) {
			return;
		}
		if(problem==null) {
			problem = new ArrayList<com.renvalor.framework.api.pojo.Problem>();
		}
		problem.addAll(targetProblems);
	}
}
