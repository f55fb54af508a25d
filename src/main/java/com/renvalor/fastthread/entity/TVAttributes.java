/*
 * Per-dump cell for one thread: its state, its name, and whether it is unchanged from the previous
 * dump. toString leaves out the name.
 */
package com.renvalor.fastthread.entity;

public class TVAttributes {
	/**
	 * Thread state can be null when thread is missing in a particular threadDump
	 */
	private ThreadState threadState;
	/**
	 * Stays false until set.
	 */
	private boolean isSameAsBefore;
	private String threadName;

	public ThreadState getThreadState() {
		return threadState;
	}

	public void setThreadState(ThreadState threadState) {
		this.threadState = threadState;
	}

	public boolean isSameAsBefore() {
		return isSameAsBefore;
	}

	public void setSameAsBefore(boolean isSameAsBefore) {
		this.isSameAsBefore = isSameAsBefore;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	@Override
	public String toString() {
		return "TVAttributes [threadState=" + threadState + ", isSameAsBefore=" + isSameAsBefore + "]";
	}
}
