/*
 * Collects the criteria of a thread search: the thread states and dump ids to match, plus a flag
 * for content filtering. The add methods create each list on first use, so either list may still
 * be null.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

public class SearchFilter {
	private List<ThreadState> threadStates;
	private List<Integer> threadDumpIds;
	private boolean isContentFiltered;
	
	/**
	 * Empty means neither list holds an entry. The content flag is not consulted, so a filter with
	 * only that flag set still counts as empty.
	 */
	public boolean isEmpty() {
		if((threadStates != null && threadStates.size() != 0 ) || (threadDumpIds != null && threadDumpIds.size() != 0) ) {
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	

	public SearchFilter() {		
	}
	
	public SearchFilter(List<ThreadState> threadStates, List<Integer> threadDumpIds) {
		this.threadStates = threadStates;
		this.threadDumpIds = threadDumpIds;
	}
	
	public void addThreadState(ThreadState state) {
		if(threadStates == null) {
			threadStates = new ArrayList<ThreadState>();
		}
		
		threadStates.add(state);
	}
	
	public void addThreadDumpId(Integer threadDumpId) {
		if(threadDumpIds == null) {
			threadDumpIds = new ArrayList<Integer>();
		}
		
		threadDumpIds.add(threadDumpId);
	}

	public List<ThreadState> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<ThreadState> threadStates) {
		this.threadStates = threadStates;
	}

	public List<Integer> getThreadDumpIds() {
		return threadDumpIds;
	}

	public void setThreadDumpIds(List<Integer> threadDumpIds) {
		this.threadDumpIds = threadDumpIds;
	}


	public boolean isContentFiltered() {
		return isContentFiltered;
	}


	public void setContentFiltered(boolean isContentFiltered) {
		this.isContentFiltered = isContentFiltered;
	}
}
