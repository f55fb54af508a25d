package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.reporter.PatternsComparativeHTMLBuilder;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the combined result of analysing several thread dumps: the per-dump results, a separate
 * filtered subset, cross-dump thread groupings, call trees and report output. Every field starts
 * null. Getters return the stored reference itself, so callers read and change the same
 * collections.
 */
public class MultiDumpAnalysisResult {
	/**
	 * True when at least one per-dump result comes from a forced thread dump. A null or empty list
	 * gives false. Any exception while walking the results also gives false instead of
	 * propagating, for example a null entry or a result with no thread dump.
	 */
	public boolean isForcedDump(){
		try{
			if((analysisResults == null) || (analysisResults.size() == 0)) return Boolean.FALSE;
			// Stops at the first forced dump, so the order of the results does not change the
			// answer.
			for(AnalysisResult result : analysisResults)
				if(result.getThreadDump().isForcedThreadDump()) return Boolean.TRUE;
			return Boolean.FALSE;
		}
		catch(Exception e){
			return Boolean.FALSE;
		}
	}
	
	/**
	 * The list is created only on the first add, so getAnalysisResults returns null until
	 * something is added or set. Null entries and duplicates are kept as they are.
	 */
	public void addAnalysisResult(AnalysisResult analysisResult) {
		if(analysisResults == null) analysisResults = new ArrayList<>();
		analysisResults.add(analysisResult);
	}
	
	/**
	 * Uses the same lazy rule, but on a separate list. Adding here never adds to analysisResults.
	 */
	public void addFilteredAnalysisResult(AnalysisResult analysisResult) {
		if(filteredAnalysisResults == null) filteredAnalysisResults = new ArrayList<>();
		filteredAnalysisResults.add(analysisResult);
	}
	
	/**
	 * @return the threadDumpsAnalysisResult
	 */
	public List<AnalysisResult> getAnalysisResults() {
		return analysisResults;
	}

	/**
	 * @param threadDumpsAnalysisResult the threadDumpsAnalysisResult to set
	 */
	public void setAnalysisResults(List<AnalysisResult> threadDumpsAnalysisResult) {
		// Stores the caller's list itself, so later addAnalysisResult calls append to it. If that
		// list is unmodifiable, those calls throw UnsupportedOperationException.
		this.analysisResults = threadDumpsAnalysisResult;
	}
	/**
	 * @param newlyBlockedThreads the newlyBlockedThreads to set
	 */
	public void setNewlyBlockedThreads(Map<Lock, BlockerBlocked> newlyBlockedThreads) {
		this.newlyBlockedThreads = newlyBlockedThreads;
	}
	/**
	 * @return the newlyBlockedThreads
	 */
	public Map<Lock, BlockerBlocked> getNewlyBlockedThreads() {
		return newlyBlockedThreads;
	}

	/**
	 * @return the timedWaitingThreads
	 */
	public Map<String, List<FThread>> getTimedWaitingThreads() {
		return timedWaitingThreads;
	}

	/**
	 * @param timedWaitingThreads the timedWaitingThreads to set
	 */
	public void setTimedWaitingThreads(Map<String, List<FThread>> timedWaitingThreads) {
		this.timedWaitingThreads = timedWaitingThreads;
	}
	/**
	 * List of all patterns that got applied to the dumps.
	 * @return
	 */
	public List<Pattern> getAllAppliedPatterns() {
		return allAppliedPatterns;
	}

	public void setAllAppliedPatterns(List<Pattern> allAppliedPatterns) {
		this.allAppliedPatterns = allAppliedPatterns;
	}
	/**
	 * Threads executing in the same Runnable method across dumps.
	 * @return
	 */
	public Map<String, List<FThread>> getLoopingThreads() {
		return loopingThreads;
	}

	public void setLoopingThreads(Map<String, List<FThread>> loopingThreads) {
		this.loopingThreads = loopingThreads;
	}
	/**
	 * Threads which continued to be BLOCKED in the same monitor on the same stack trace.
	 * @return
	 */
	public Map<String, List<FThread>> getBlockedThreads() {
		return blockedThreads;
	}

	public void setBlockedThreads(Map<String, List<FThread>> blockedThreads) {
		this.blockedThreads = blockedThreads;
	}
	/**
	 * Threads which continued to be in WAITING state on the same stack trace.
	 * @return
	 */
	public Map<String, List<FThread>> getWaitingThreads() {
		return waitingThreads;
	}

	public void setWaitingThreads(Map<String, List<FThread>> waitingThreads) {
		this.waitingThreads = waitingThreads;
	}
	/**
	 * @return the oneLineFilePath
	 */
	public String getOneLineFilePath() {
		return oneLineFilePath;
	}

	/**
	 * @param oneLineFilePath the oneLineFilePath to set
	 */
	public void setOneLineFilePath(String oneLineFilePath) {
		this.oneLineFilePath = oneLineFilePath;
	}
	/**
	 * @return the comparativeHtmlContent
	 */
	public PatternsComparativeHTMLBuilder getComparativeHtmlContent() {
		return comparativeHtmlContent;
	}

	/**
	 * @param comparativeHtmlContent the comparativeHtmlContent to
	 * set
	 */
	public void setComparativeHtmlContent(PatternsComparativeHTMLBuilder comparativeHtmlContent) {
		this.comparativeHtmlContent = comparativeHtmlContent;
	}
	
	public void setIsErrorInComparativeAndChildReports(Boolean isErrorInComparativeAndChildReports){
		this.isErrorInComparativeAndChildReports = isErrorInComparativeAndChildReports;
	}
	
	/**
	 * @return the isErrorInComparativeAndChildReports
	 */
	public Boolean isErrorInComparativeAndChildReports() {
		return isErrorInComparativeAndChildReports;
	}

	private List<Pattern> allAppliedPatterns;
	private List<AnalysisResult> analysisResults;
	private List<AnalysisResult> filteredAnalysisResults;
	private Map<String, List<FThread>> loopingThreads;
	//nonMovingThreads that are in Runnable state
	private Map<String, List<FThread>> nonMovingRunnableThreads;
	private Map<String, List<FThread>> blockedThreads;
	//nonMovingThreads that are in blocked state
	private Map<String, List<FThread>> nonMovingBlockedThreads;
	private Map<String, List<FThread>> waitingThreads;
	//nonMovingThreads that are in 'waiting' state
	private Map<String, List<FThread>> nonMovingWaitingThreads;
	private Map<String, List<FThread>> timedWaitingThreads;
	/**
	 * nonMovingThreads that are in 'timed waiting' state.
	 */
	private Map<String, List<FThread>> nonMovingTimedWaitingThreads;
	private Map<Lock, BlockerBlocked> newlyBlockedThreads;
	
	private Node<CallTreeLine> callTreeBottomUp;
	private Node<CallTreeLine> callTreeTopDown;
	
	private TableView tv;
	private HashMap<String, Float> profileResults;
	
	private String oneLineFilePath;
	private PatternsComparativeHTMLBuilder comparativeHtmlContent;
	private Boolean isErrorInComparativeAndChildReports;
	
	//methods executing threads across dumps, mapped to the threads seen across dumps.
	private Map<String, List<SameThreadAcrossDumps>> methodsExecutingThreads;
	
	//list of all methods with execution time
	private List<MethodExecutionTime> methodsExecutionTime;

	public List<AnalysisResult> getFilteredAnalysisResults() {
		return filteredAnalysisResults;
	}

	public void setFilteredAnalysisResults(List<AnalysisResult> filteredAnalysisResults) {
		this.filteredAnalysisResults = filteredAnalysisResults;
	}

	public Node<CallTreeLine> getCallTreeBottomUp() {
		return callTreeBottomUp;
	}

	public void setCallTreeBottomUp(Node<CallTreeLine> callTreeBottomUp) {
		this.callTreeBottomUp = callTreeBottomUp;
	}

	public Node<CallTreeLine> getCallTreeTopDown() {
		return callTreeTopDown;
	}

	public void setCallTreeTopDown(Node<CallTreeLine> callTreeTopDown) {
		this.callTreeTopDown = callTreeTopDown;
	}

	public TableView getTv() {
		return tv;
	}

	public void setTv(TableView tv) {
		this.tv = tv;
	}

	public HashMap<String, Float> getProfileResults() {
		return profileResults;
	}

	public void setProfileResults(HashMap<String, Float> profileResults) {
		this.profileResults = profileResults;
	}

	/**
	 * @return the nonMovingRunnableThreads
	 */
	public Map<String, List<FThread>> getNonMovingRunnableThreads() {
		return nonMovingRunnableThreads;
	}

	/**
	 * @param nonMovingRunnableThreads the nonMovingRunnableThreads to set
	 */
	public void setNonMovingRunnableThreads(Map<String, List<FThread>> nonMovingRunnableThreads) {
		this.nonMovingRunnableThreads = nonMovingRunnableThreads;
	}

	/**
	 * @return the nonMovingBlockedThreads
	 */
	public Map<String, List<FThread>> getNonMovingBlockedThreads() {
		return nonMovingBlockedThreads;
	}

	/**
	 * @param nonMovingBlockedThreads the nonMovingBlockedThreads to set
	 */
	public void setNonMovingBlockedThreads(Map<String, List<FThread>> nonMovingBlockedThreads) {
		this.nonMovingBlockedThreads = nonMovingBlockedThreads;
	}

	/**
	 * @return the nonMovingWaitingThreads
	 */
	public Map<String, List<FThread>> getNonMovingWaitingThreads() {
		return nonMovingWaitingThreads;
	}

	/**
	 * @param nonMovingWaitingThreads the nonMovingWaitingThreads to set
	 */
	public void setNonMovingWaitingThreads(Map<String, List<FThread>> nonMovingWaitingThreads) {
		this.nonMovingWaitingThreads = nonMovingWaitingThreads;
	}

	/**
	 * @return the nonMovingTimedWaitingThreads
	 */
	public Map<String, List<FThread>> getNonMovingTimedWaitingThreads() {
		return nonMovingTimedWaitingThreads;
	}

	/**
	 * @param nonMovingTimedWaitignThreads the nonMovingTimedWaitignThreads to set
	 */
	public void setNonMovingTimedWaitingThreads(Map<String, List<FThread>> nonMovingTimedWaitignThreads) {
		this.nonMovingTimedWaitingThreads = nonMovingTimedWaitignThreads;
	}
	
	/**
	 * 
	 * @return the methodsExecutingThreads are the particular methods executing in the threads across dumps.
	 */
	public Map<String, List<SameThreadAcrossDumps>> getMethodsExecutingThreads() {
		return methodsExecutingThreads;
	}
	
	/**
	 * Threads possibly executing the same application method across different dumps.
	 * @param methodsExecutingThreads 
	 */
	public void setMethodsExecutingThreads(Map<String, List<SameThreadAcrossDumps>> methodsExecutingThreads) {
		this.methodsExecutingThreads = methodsExecutingThreads;
	}

	public List<MethodExecutionTime> getMethodsExecutionTime() {
		return methodsExecutionTime;
	}

	public void setMethodsExecutionTime(List<MethodExecutionTime> methodsExecutionTime) {
		this.methodsExecutionTime = methodsExecutionTime;
	}
}
