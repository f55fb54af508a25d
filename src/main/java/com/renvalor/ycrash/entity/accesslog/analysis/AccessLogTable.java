/*
 * Accumulates statistics for one request key. The caller builds it from the first request, then
 * updates the count and bounds through setters and adds to the interval list and status counters
 * it gets back from the getters. Both collections are held by reference, so changing what
 * getResponseTimeIntervals or getStatus returns changes this table directly.
 */
package com.renvalor.ycrash.entity.accesslog.analysis;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Statistics of one request key (path, method, protocol): how often it was asked, its response
 * times in microseconds and its status classes (2XX, 3XX, ...).
 */
public class AccessLogTable {

	private String requestType;
	private String protocol;
	private long totalCount;
	/**
	 * Has one entry per request, in microseconds. There is no stored average, so any average has
	 * to be computed from this list on demand.
	 */
	private List<Long> responseTimeIntervals;
	private long minTime;
	private long maxTime;
	/**
	 * Maps a status class such as 2XX to a mutable counter, so a caller can increment the count in
	 * place without replacing the map entry.
	 */
	private Map<String, AtomicInteger> status;

	/**
	 * @param firstTime the response time of the first request; the caller seeds min, max and the
	 *                  interval list with it, and the average is computed from the intervals, so it
	 *                  is not kept apart
	 */
	public AccessLogTable(String requestType, String protocol, long totalCount, List<Long> responseTimeIntervals,
			long minTime, long maxTime, long firstTime, Map<String, AtomicInteger> status) {
		this.requestType = requestType;
		this.protocol = protocol;
		this.totalCount = totalCount;
		this.responseTimeIntervals = responseTimeIntervals;
		this.minTime = minTime;
		this.maxTime = maxTime;
		this.status = status;
	}

	public String getRequestType() {
		return requestType;
	}

	public String getProtocol() {
		return protocol;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public List<Long> getResponseTimeIntervals() {
		return responseTimeIntervals;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public Map<String, AtomicInteger> getStatus() {
		return status;
	}
}
