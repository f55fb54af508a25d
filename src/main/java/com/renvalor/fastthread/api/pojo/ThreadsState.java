package com.renvalor.fastthread.api.pojo;

/**
 * Holds the state and the number of threads in this state in a single thread dump.
 *
 */
public class ThreadsState extends Threads {
	/**
	 * Set only through setThreadState. This class has just the no-arg constructor, so the count
	 * and names come from setters too.
	 */
	private String state;
	
	public String getThreadState() {
		return state;
	}
	public void setThreadState(String threadState) {
		this.state = threadState;
	} 
}
