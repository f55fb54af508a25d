/*
 * Tests the access-log path: the lines are matched to a log format and parsed into AccessLog
 * lines, then AccessLogAnalyzer totals requests, failures and visitors and builds per-resource
 * tables. Table keys join the resource, method and protocol with commas. Status and visit counts
 * are atomic counters, read back with get().
 */
package com.renvalor.ycrash.analyzer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.accesslog.AccessLog;
import com.renvalor.ycrash.entity.accesslog.AccessLogLine;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogTable;
import com.renvalor.ycrash.parser.AccessLogFormatFinder;
import com.renvalor.ycrash.parser.AccessLogParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * access log → AccessLogParser → AccessLogAnalyzer.
 */
class AccessLogAnalyzerTest {

	/** A plain combined-format log (no LogFormat line), one request holding brackets: the format is detected. */
	@Test
	void combinedLogIsDetectedAndCounted() {
		List<String> lines = YCTestData.lines("accesslog-combined.txt");
		// There is no LogFormat line here, so the finder must settle on the combined format even
		// though one request contains brackets.
		assertArrayEquals(AccessLogFormatFinder.COMBINED_LOG_FORMAT, AccessLogFormatFinder.find(lines));

		AccessLog log = AccessLogParser.parse(lines);
		assertEquals(4, log.getAccessData().size());
		AccessLogLine line = log.getAccessData().get(0);
		assertEquals("192.168.1.10", line.getIpAddress());
		assertEquals("+0000", line.getTimezone());
		assertEquals("/api/orders?id=7", line.getRequestLine().getResource());

		AccessLogAnalysisResult result = AccessLogAnalyzer.analyze(log);
		assertEquals(4, result.getTotalRequests());
		assertEquals(1, result.getStaticRequests());
		assertEquals(2, result.getFailedRequests());                         // 500 and 404
		assertEquals(3, result.getTotalVisitors());
		// The method is part of the key, so GET and POST on /api/orders are counted in separate
		// rows.
		assertEquals(2, result.getTransTable().get("/api/orders,GET,HTTP/1.1").getTotalCount());
		assertEquals(1, result.getTransTable().get("/api/orders,POST,HTTP/1.1").getTotalCount());
		assertEquals(1, result.getStaticTable().get("/static/app.js,GET,HTTP/1.1").getTotalCount());
		assertEquals(2, result.getStatusCodeCount().get(AccessLogAnalyzer.STATUS_2XX).get());
		assertEquals(2, result.getVistorsTable().get("192.168.1.10").getVisitCount().get());
	}

	/** A log headed by its LogFormat line, with durations in microseconds (Apache's %D). */
	@Test
	void responseTimesIncludeTheFirstRequest() {
		AccessLogAnalysisResult result = AccessLogAnalyzer.analyze(AccessLogParser.parse(YCTestData.lines("accesslog-logformat.txt")));
		AccessLogTable items = result.getTransTable().get("/api/items,GET,HTTP/1.1");
		assertEquals(3, items.getTotalCount());
		assertEquals(1500, items.getMinTime());
		assertEquals(9000, items.getMaxTime());
		// The first request's 1500 is the minimum and is in the interval list, so the first
		// request is not skipped.
		assertEquals(List.of(1500L, 2500L, 9000L), items.getResponseTimeIntervals());
		assertEquals(2, items.getStatus().get(AccessLogAnalyzer.STATUS_2XX).get());
		assertEquals(1, items.getStatus().get(AccessLogAnalyzer.STATUS_5XX).get());
		assertEquals(1, result.getFailedRequests());
		// This log has two distinct client IPs, and its one 5xx response is its only failed
		// request.
		assertEquals(2, result.getTotalVisitors());
	}
}
