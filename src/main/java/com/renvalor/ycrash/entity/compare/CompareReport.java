/*
 * Gathers one comparison table for each area (network, process, GC, thread, heap, storage, kernel,
 * ping) together with four strings describing the baseline and benchmark sides. It is a mutable
 * bean with no logic. Every field stays null until its setter runs, so a report may carry only
 * some of the tables. Each table is a CompareTable whose header and rows are CompareRow objects.
 */
package com.renvalor.ycrash.entity.compare;

public class CompareReport {
	private CompareTable compareReportNetwork;
	private CompareTable compareReportProcess;
	private CompareTable compareReportGC;
	private CompareTable compareReportThread;
	private CompareTable compareReportHeap;
	private CompareTable compareReportStorage;
	private CompareTable compareReportKernel;
	private CompareTable compareReportPing;
	/**
	 * These four strings are stored exactly as given; nothing here checks or parses them.
	 */
	private String baseLineParameters;
	private String benchMarkParameters;
	private String baseLineFields;
	private String benchMarkFields;
	
	public CompareTable getCompareReportNetwork() {
		return compareReportNetwork;
	}
	public void setCompareReportNetwork(CompareTable compareReportNetwork) {
		this.compareReportNetwork = compareReportNetwork;
	}
	public CompareTable getCompareReportProcess() {
		return compareReportProcess;
	}
	public void setCompareReportProcess(CompareTable compareReportProcess) {
		this.compareReportProcess = compareReportProcess;
	}
	public CompareTable getCompareReportGC() {
		return compareReportGC;
	}
	public void setCompareReportGC(CompareTable compareReportGC) {
		this.compareReportGC = compareReportGC;
	}
	public CompareTable getCompareReportThread() {
		return compareReportThread;
	}
	public void setCompareReportThread(CompareTable compareReportThread) {
		this.compareReportThread = compareReportThread;
	}
	/**
	 * The storage getter and setter are split around the heap pair; their order has no effect.
	 */
	public CompareTable getCompareReportStorage() {
		return compareReportStorage;
	}
	public CompareTable getCompareReportHeap() {
		return compareReportHeap;
	}
	public void setCompareReportHeap(CompareTable compareReportHeap) {
		this.compareReportHeap = compareReportHeap;
	}
	public void setCompareReportStorage(CompareTable compareReportStorage) {
		this.compareReportStorage = compareReportStorage;
	}
	public CompareTable getCompareReportKernel() {
		return compareReportKernel;
	}
	public void setCompareReportKernel(CompareTable compareReportKernel) {
		this.compareReportKernel = compareReportKernel;
	}
	
	public CompareTable getCompareReportPing() {
		return compareReportPing;
	}
	public void setCompareReportPing(CompareTable compareReportPing) {
		this.compareReportPing = compareReportPing;
	}
	
	public String getBaseLineParameters() {
		return baseLineParameters;
	}
	/**
	 * The argument is named as a hyperlink but is stored in baseLineParameters, which
	 * getBaseLineParameters returns.
	 */
	public void setBaseLineParameters(String baseLineHyperLink) {
		this.baseLineParameters = baseLineHyperLink;
	}
	public String getBenchMarkParameters() {
		return benchMarkParameters;
	}
	/**
	 * Likewise, the benchMarkHyperLink argument is stored in benchMarkParameters.
	 */
	public void setBenchMarkParameters(String benchMarkHyperLink) {
		this.benchMarkParameters = benchMarkHyperLink;
	}
	public String getBaseLineFields() {
		return baseLineFields;
	}
	/**
	 * The baseLineHidden argument is stored in baseLineFields, and the benchmark setter below does
	 * the same for benchMarkFields.
	 */
	public void setBaseLineFields(String baseLineHidden) {
		this.baseLineFields = baseLineHidden;
	}
	public String getBenchMarkFields() {
		return benchMarkFields;
	}
	public void setBenchMarkFields(String benchMarkHidden) {
		this.benchMarkFields = benchMarkHidden;
	}
	
}
