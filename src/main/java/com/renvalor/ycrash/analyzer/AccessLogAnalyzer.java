/*
 * Summarises parsed access-log lines into per-endpoint tables, a per-IP visitor table, an error
 * table and status-class counts. analyze walks the lines once and hands each one to five
 * independent builders, each of which catches its own exceptions. A malformed line therefore drops
 * out only of the tables whose builder failed. Lines are split between transactions and static
 * requests by file extension. buildTable groups a line by path, method and protocol and keeps
 * counts, durations and status tallies in fresh HashMaps created per call.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.accesslog.AccessLog;
import com.renvalor.ycrash.entity.accesslog.AccessLogLine;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogTable;
import com.renvalor.ycrash.entity.accesslog.analysis.VistorsTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessLogAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(AccessLogAnalyzer.class);
	
	/**
	 * These are the status-class keys used in every status map; getStatusCode returns one of them
	 * or null.
	 */
	public static final String STATUS_2XX = "2XX";
	public static final String STATUS_3XX = "3XX";
	public static final String STATUS_4XX = "4XX";
	public static final String STATUS_5XX = "5XX";
	
	public static AccessLogAnalysisResult analyze(AccessLog accessLogData) {
		// A null log gives a null result, which is the same result as any failure caught below.
		if (accessLogData == null) return null;
		
		try {
			AccessLogAnalysisResult analysisResult = new AccessLogAnalysisResult();
			
			List<AccessLogLine> accessLogStatements = accessLogData.getAccessData();
			Map<String, AccessLogTable> transactionsTable = new HashMap<String, AccessLogTable>();
			Map<String, AccessLogTable> staticRequestTable = new HashMap<String, AccessLogTable>();
			Map<String, VistorsTable> vistorsTable = new HashMap<String, VistorsTable>();
			Map<String, AccessLogTable> errorsTable = new HashMap<String, AccessLogTable>();
			Map<String, AtomicInteger> statusCount = new HashMap<String, AtomicInteger>();
			
			for (AccessLogLine accessLogStatement : accessLogStatements) {
				buildTransactionsTable(accessLogStatement, transactionsTable);
				buildStaticRequestTable(accessLogStatement, staticRequestTable);
				buildVistorsTable(accessLogStatement, vistorsTable);
				buildErrorsTable(accessLogStatement, errorsTable);
				computeStatusCount(accessLogStatement, statusCount);
			}
			
			
			// Request totals: transactions and static requests together make every request read.
			int staticRequests = countRequests(staticRequestTable);
			analysisResult.setTotalRequests(countRequests(transactionsTable) + staticRequests);
			// Failed means every line outside 2XX, so 3XX redirects also count as failures here.
			analysisResult.setFailedRequests(countRequests(errorsTable));
			analysisResult.setStaticRequests(staticRequests);
			// Counts one visitor per distinct IP address, however many lines that address
			// produced.
			analysisResult.setTotalVisitors(vistorsTable.size());
			analysisResult.setStatusCodeCount(statusCount);
			
			
			analysisResult.setTransTable(transactionsTable);
			analysisResult.setStaticTable(staticRequestTable);
			analysisResult.setVistorsTable(vistorsTable);
			analysisResult.setErrorsTable(errorsTable);
			
			return analysisResult;
			
		} catch (Exception e) {
			s_logger.error("Falied to analyze access logs: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Sums the row counts as a long and narrows the total to int. For example, rows with counts 3
	 * and 5 give 8; a sum past Integer.MAX_VALUE wraps on the cast.
	 */
	private static int countRequests(Map<String, AccessLogTable> table) {
		long count = 0;
		for (AccessLogTable row : table.values()) {
			count += row.getTotalCount();
		}
		return (int) count;
	}
	
	public static void buildTransactionsTable(AccessLogLine accessLogStatement, Map<String, AccessLogTable> transactions) {
		
		try {
			String resource = accessLogStatement.getRequestLine().getResource();
			
			if (isStaticRequest(resource)) {
				return;
			}
			
			buildTable(resource, accessLogStatement, transactions);
		} catch (Exception e) {
			s_logger.error("Falied to analyze access logs: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static void buildStaticRequestTable(AccessLogLine accessLogStatement, Map<String, AccessLogTable> staticTransations) {
		try {
			String resource = accessLogStatement.getRequestLine().getResource();
			
			if (!isStaticRequest(resource)) {
				return;
			}
			
			buildTable(resource, accessLogStatement, staticTransations);
		} catch (Exception e) {
			s_logger.error("Falied to analyze access logs: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static void buildVistorsTable(AccessLogLine accessLogStatement, Map<String, VistorsTable> visitors) {
		try {
			// Visitors are keyed by IP, and the timezone is taken from the first line seen for
			// that IP only. Later lines just raise the visit count and the per-resource count.
			VistorsTable table = visitors.get(accessLogStatement.getIpAddress());
			if (table != null) {
				table.getVisitCount().incrementAndGet();
				// Per-visitor URL keys keep the full resource, including any query string, unlike
				// buildTable. So /a?x=1 and /a?x=2 are tallied separately.
				if (table.getVisitedURLCount().get(accessLogStatement.getRequestLine().getResource()) != null) {
					table.getVisitedURLCount().get(accessLogStatement.getRequestLine().getResource()).incrementAndGet();
				} else {
					Map<String, AtomicInteger> visitedURLCount = table.getVisitedURLCount();
					visitedURLCount.put(accessLogStatement.getRequestLine().getResource(), new AtomicInteger(1));
					table.setVisitedURLCount(visitedURLCount);
				}
			}
			else {
				Map<String, AtomicInteger> visitedURL = new HashMap<String, AtomicInteger>();
				visitedURL.put(accessLogStatement.getRequestLine().getResource(), new AtomicInteger(1));
				visitors.put(accessLogStatement.getIpAddress(), new VistorsTable(accessLogStatement.getTimezone(), visitedURL, new AtomicInteger(1)));
			}
		} catch (Exception e) {
			s_logger.error("Falied to analyze access logs: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static void buildErrorsTable(AccessLogLine accessLogStatement, Map<String, AccessLogTable> errors) {
		try {
			String resource = accessLogStatement.getRequestLine().getResource();
			// For a status whose class is unknown, getStatusCode returns null and calling equals
			// on it throws. Such lines are logged here and never reach the error table.
			if (getStatusCode(accessLogStatement.getStatusCode()).equals(STATUS_2XX)) {
				return;
			}
			buildTable(resource, accessLogStatement, errors);
		} catch (Exception e) {
			s_logger.error("Falied to analyze access logs: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static void buildTable(String resource, AccessLogLine accessLogStatement, Map<String, AccessLogTable> transactions) {
		// Example: GET /login?next=/ over HTTP/1.1 becomes the key /login,GET,HTTP/1.1, so
		// requests that differ only in query string share a row.
		String[] resources = resource.split("\\?");
		// Key: path without query string, request type and protocol
		resource = resources[0] + "," + accessLogStatement.getRequestLine().getRequestType() + "," + accessLogStatement.getRequestLine().getProtocol();
		AccessLogTable table = transactions.get(resource);
		if (table != null) {
			String responseTime = accessLogStatement.getCompleteDurtionInMicroSec();
			// The count is raised before the duration is parsed. A non-numeric duration therefore
			// throws with the count already raised but no status recorded for that line.
			table.setTotalCount(table.getTotalCount() + 1L);
			// A line without a duration still counts, but it leaves min, max and the interval list
			// untouched.
			if (responseTime != null) {
				Long responseTimer = Long.parseLong(responseTime);
				if (table.getMinTime() > responseTimer) {
					table.setMinTime(responseTimer);
				}
				if (table.getMaxTime() < responseTimer) {
					table.setMaxTime(responseTimer);
				}
				table.getResponseTimeIntervals().add(responseTimer);
			}
			String statusCode = getStatusCode(accessLogStatement.getStatusCode());
			if (table.getStatus().get(statusCode) != null) {
				table.getStatus().get(statusCode).incrementAndGet();
			} else {
				table.getStatus().put(statusCode, new AtomicInteger(1));
			}
		}
		else {
			List<Long> responseTimeIntervals = new ArrayList<Long>();
			Map<String, AtomicInteger> statusCodes = new HashMap<String, AtomicInteger>();
			statusCodes.put(getStatusCode(accessLogStatement.getStatusCode()), new AtomicInteger(1));
			String resTime = accessLogStatement.getCompleteDurtionInMicroSec();
			// Without a duration, the new row starts with 0 in all three time slots and an empty
			// interval list. Since min is then 0, later non-negative durations can only change
			// max.
			Long responseTime = (resTime != null) ? Long.parseLong(resTime) : 0L;
			if (resTime != null) {
				responseTimeIntervals.add(responseTime);
			}
			AccessLogTable accessTable = new AccessLogTable(accessLogStatement.getRequestLine().getRequestType(), accessLogStatement.getRequestLine().getProtocol(), 1L, responseTimeIntervals, responseTime, responseTime, responseTime, statusCodes);
			transactions.put(resource, accessTable);
		}
	}
	
	public static void computeStatusCount(AccessLogLine accessLogStatement, Map<String, AtomicInteger> statusCount) {
		try {
			String statusCode = getStatusCode(accessLogStatement.getStatusCode());
			// Counts are kept per status class, so 200 and 204 both add to 2XX. A code with no
			// class is tallied under a null key, which HashMap accepts.
			if (statusCount.get(statusCode) != null) {
				statusCount.get(statusCode).incrementAndGet();
			} else {
				statusCount.put(statusCode, new AtomicInteger(1));
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute status count: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static boolean isStaticRequest(String resource) {
		// This is a plain substring test anywhere in the resource, query string included, so
		// /app?theme=dark.css is treated as static.
		if (resource.contains(".js") || resource.contains(".png") || resource.contains(".css") || resource.contains(".jpeg") || resource.contains(".jpg"))
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}
	
	public static String getStatusCode(String statusCode) {
		// Only the first character matters, so 404 maps to 4XX. Any other leading character yields
		// null, and an empty string throws StringIndexOutOfBoundsException.
		if (statusCode.charAt(0) == '2')
			return STATUS_2XX;
		else if (statusCode.charAt(0) == '3')
			return STATUS_3XX;
		else if (statusCode.charAt(0) == '4')
			return STATUS_4XX;
		else if (statusCode.charAt(0) == '5')
			return STATUS_5XX;
		
		return null;
	}

}
