/*
 * Holds the totals and breakdown tables from an access log analysis, as a plain mutable bean with
 * no logic of its own. The six int counters start at 0 and the five maps start as null until a
 * setter fills them, so readers must handle null maps. Maps are stored and returned by reference,
 * so changes made through a getter's map are seen by every holder of this object, including
 * in-place increments of its AtomicInteger counters.
 */
package com.renvalor.ycrash.entity.accesslog.analysis;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AccessLogAnalysisResult {
	 private int totalRequests;
	 private int validRequests;
	 private int failedRequests;
     private int notFoundRequests;
     private int staticRequests;
     private int totalVisitors;
     /**
      * Keyed by status code as a String; AtomicInteger values let a count be raised in place
      * without replacing the map entry.
      */
     private Map<String, AtomicInteger> statusCodeCount;
	 private Map<String, AccessLogTable> transactionTable;
	 private Map<String, AccessLogTable> staticTable;
	 private Map<String, VistorsTable> vistorsTable;
	 private Map<String, AccessLogTable> errorsTable;

	
	public int getTotalRequests() {
		return totalRequests;
	}

	public void setTotalRequests(int totalRequests) {
		this.totalRequests = totalRequests;
	}

	public int getValidRequests() {
		return validRequests;
	}

	public void setValidRequests(int validRequests) {
		this.validRequests = validRequests;
	}

	public int getFailedRequests() {
		return failedRequests;
	}

	public void setFailedRequests(int failedRequests) {
		this.failedRequests = failedRequests;
	}

	public int getNotFoundRequests() {
		return notFoundRequests;
	}

	public void setNotFoundRequests(int notFoundRequests) {
		this.notFoundRequests = notFoundRequests;
	}

	public int getStaticRequests() {
		return staticRequests;
	}

	public void setStaticRequests(int staticRequests) {
		this.staticRequests = staticRequests;
	}

	public int getTotalVisitors() {
		return totalVisitors;
	}

	public void setTotalVisitors(int totalVisitors) {
		this.totalVisitors = totalVisitors;
	}

	public Map<String, AtomicInteger> getStatusCodeCount() {
		return statusCodeCount;
	}

	public void setStatusCodeCount(Map<String, AtomicInteger> statusCodeCount) {
		this.statusCodeCount = statusCodeCount;
	}

	/**
	 * This getter and setter pair reads and writes transactionTable, but bean-based tools see the
	 * property as transTable, not transactionTable.
	 */
	public Map<String, AccessLogTable> getTransTable() {
		return transactionTable;
	}

	public void setTransTable(Map<String, AccessLogTable> transTable) {
		this.transactionTable = transTable;
	}

	public Map<String, AccessLogTable> getStaticTable() {
		return staticTable;
	}

	public void setStaticTable(Map<String, AccessLogTable> staticTable) {
		this.staticTable = staticTable;
	}

	public Map<String, VistorsTable> getVistorsTable() {
		return vistorsTable;
	}

	public void setVistorsTable(Map<String, VistorsTable> vistorsTable) {
		this.vistorsTable = vistorsTable;
	}

	public Map<String, AccessLogTable> getErrorsTable() {
		return errorsTable;
	}

	public void setErrorsTable(Map<String, AccessLogTable> errorsTable) {
		this.errorsTable = errorsTable;
	}

	
}
