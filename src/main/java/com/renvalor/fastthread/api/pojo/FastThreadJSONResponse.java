/*
 * Response object, extending a base JSON response, that gathers per-dump reports, a problem list
 * and four lists of thread-method entries, one for each of the RUNNABLE, BLOCKED, WAITING and
 * TIMED_WAITING states. Reports and problems can be appended piece by piece: the add methods
 * create their backing list on first use, so those fields stay null until something is added or a
 * setter supplies a list. The four state lists are only ever replaced whole, through their
 * setters. Getters hand out the stored list itself, so a caller that modifies it changes this
 * response.
 */
package com.renvalor.fastthread.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON response of a FastThread analysis.
 */
public class FastThreadJSONResponse extends BaseJSONResponse {
	/**
	 * Thread Dump Report
	 */
	private List<ThreadDumpReport> threadDumpReport;
	/** 
	 * Threads remaining in the RUNNABLE state.
	 */
	private List<ThreadsMethod> threadsRemainingInRunnableState; 
	/** 
	 * Threads stuck in the BLOCKED state.
	 */
	private List<ThreadsMethod> threadsStuckInBlockedState; 
	/** 
	 * Threads remaining in the WAITING state.
	 */
	private List<ThreadsMethod> threadsRemainingInWaitingState; 
	/** 
	 * Threads remaining in the TIMED_WAITING state.
	 */
	private List<ThreadsMethod> threadsRemainingInTimedWaitingState;
	
	/** 
	 * All the problems we detected in the threads. 
	 */
	private List<Problem> problem;

	/**
	 * The list is created on the first call, so the field stays null until a report is added. A
	 * null argument is stored as an element, not skipped.
	 */
	public void addReport(ThreadDumpReport aThreadDumpReport) {
		if(threadDumpReport==null) {
			threadDumpReport = new ArrayList<ThreadDumpReport>();
		}
		threadDumpReport.add(aThreadDumpReport);
	}
	public List<ThreadsMethod> getThreadsRemainingInRunnableState() {
		return threadsRemainingInRunnableState;
	}
	public void setThreadsRemainingInRunnableState(List<ThreadsMethod> threadsRemainingInRunnableState) {
		this.threadsRemainingInRunnableState = threadsRemainingInRunnableState;
	}
	public List<ThreadsMethod> getThreadsStuckInBlockedState() {
		return threadsStuckInBlockedState;
	}
	public void setThreadsStuckInBlockedState(List<ThreadsMethod> threadsStuckInBlockedState) {
		this.threadsStuckInBlockedState = threadsStuckInBlockedState;
	}
	public List<ThreadsMethod> getThreadsRemainingInWaitingState() {
		return threadsRemainingInWaitingState;
	}
	public void setThreadsRemainingInWaitingState(List<ThreadsMethod> threadsRemainingInWaitingState) {
		this.threadsRemainingInWaitingState = threadsRemainingInWaitingState;
	}
	public List<ThreadsMethod> getThreadsRemainingInTimedWaitingState() {
		return threadsRemainingInTimedWaitingState;
	}
	public void setThreadsRemainingInTimedWaitingState(List<ThreadsMethod> threadsRemainingInTimedWaitingState) {
		this.threadsRemainingInTimedWaitingState = threadsRemainingInTimedWaitingState;
	}
	public List<ThreadDumpReport> getThreadDumpReport() {
		return threadDumpReport;
	}
	/**
	 * Replaces the list reference outright. Later addReport calls append to the list passed here,
	 * so that list must accept additions.
	 */
	public void setThreadDumpReport(List<ThreadDumpReport> threadDumpReports) {
		threadDumpReport = threadDumpReports;
	}
	public List<Problem> getProblem() {
		return problem;
	}
	public void setProblem(List<Problem> problems) {
		this.problem = problems;
	}
	/**
	 * A null argument returns early and leaves the field as it was. An empty argument still
	 * creates an empty list when none exists. Otherwise every given problem is appended,
	 * duplicates included.
	 */
	public void addProblems(List<Problem> targetProblems) {
		if(targetProblems==null) {
			return;
		}
		if(problem==null) {
			problem = new ArrayList<Problem>();
		}
		problem.addAll(targetProblems);
	}
}
