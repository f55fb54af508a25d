/*
 * Groups the threads that share one StackTrace under an integer id, and addThread grows the group.
 * compareTo orders groups by thread count, largest first.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

public class RepeatingStackTraceThreads implements Comparable<RepeatingStackTraceThreads>{
	private StackTrace stackTrace;
	private List<FThread> threads;
	private Integer id;
	public RepeatingStackTraceThreads(StackTrace stackTrace, FThread thread, Integer id) {
		this.stackTrace = stackTrace;
		this.setId(id);
		addThread(thread);
	}
	
	/**
	 * Keeps the given list as the group's own list, so later addThread calls append to the
	 * caller's list. A null list is replaced on the first addThread.
	 */
	public RepeatingStackTraceThreads(StackTrace stackTrace, List<FThread> threads, Integer id) {
		this.stackTrace = stackTrace;
		this.setId(id);
		this.threads = threads;
	}
	
	public void addThread(FThread thread) {
		if (this.threads == null) this.threads = new ArrayList<>();
		this.threads.add(thread);
	}
	
	public StackTrace getStackTrace() {
		return stackTrace;
	}
	public void setStackTrace(StackTrace stackTrace) {
		this.stackTrace = stackTrace;
	}
	public List<FThread> getThreads() {
		return threads;
	}
	public void setThreads(List<FThread> threads) {
		this.threads = threads;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public int compareTo(RepeatingStackTraceThreads anotherObject) {
		// A null argument sorts after this, and a null thread list counts as 0. Example: this with
		// 5 threads against one with 3 gives -1, so a sort puts the 5-thread group first.
		if (anotherObject == null) return -1;
		int anotherObjectThreadCount = anotherObject.getThreads() != null ? anotherObject.getThreads().size() : 0;
		int thisObjectThreadCount = this.getThreads() != null ? this.getThreads().size() : 0;
		return anotherObjectThreadCount == thisObjectThreadCount ? 0 : (thisObjectThreadCount > anotherObjectThreadCount ? -1 : 1);
	}
}
