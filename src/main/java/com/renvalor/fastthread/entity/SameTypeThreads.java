/*
 * Groups threads under a shared type label with an Integer id, and orders groups so that sorting
 * puts the group with the most threads first. Threads arrive either one at a time through
 * addThread, which creates the list on first use, or as a whole list handed to the constructor. A
 * null thread list counts as zero threads in both toString and compareTo.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds various threads that belong to the same type
 */
public class SameTypeThreads implements Comparable<SameTypeThreads>{
	private String type;
	private List<FThread> threads;
	private Integer id;
	/**
	 * Nested groups, reachable only through this field's getter and setter; nothing in this class
	 * fills it.
	 */
	private List<SameTypeThreads> threadStates;

	@Override
	public String toString() {
		return type + ": " + (  (threads != null)?threads.size() : 0 ) + " threads, id:" + id;
	}
	
	public SameTypeThreads(String type, FThread thread, Integer id) {
		this.type = type;
		setId(id);
		addThread(thread);
	}
	
	public SameTypeThreads(String type, List<FThread> threads, Integer id) {
		this.type = type;
		setId(id);
		this.threads = threads;
	}
	
	public void addThread(FThread thread) {
		if(threads == null) {
			threads = new ArrayList<FThread>();
		}
		threads.add(thread);
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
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

	public List<SameTypeThreads> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}

	/**
	 * Orders by descending thread count: a group of 5 threads compared with a group of 3 returns
	 * -1, so it sorts ahead. A null argument also returns -1.
	 */
	@Override
	public int compareTo(SameTypeThreads anotherObject) {
		if(anotherObject == null)
			return -1;
		
		int anotherObjectThreadCount = (anotherObject.getThreads() != null)?anotherObject.getThreads().size(): 0 ; 
		int thisObjectThreadCount  = (this.getThreads() != null)?this.getThreads().size(): 0;
		
		if(anotherObjectThreadCount == thisObjectThreadCount) 
			return 0;
		else if(thisObjectThreadCount > anotherObjectThreadCount)
			return -1;
		else
			return 1;
	}
}
