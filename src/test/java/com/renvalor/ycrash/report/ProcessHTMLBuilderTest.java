/*
 * Parses the top.txt sample with TopUnixParser and fills a TopAnalysisResult through
 * TopAnalyzer.buildTaskTable. It then checks three builders: CPU-sorted, paged process rows with
 * their alerts; the used-memory chart JSON; and disk rows built from one DFData. topResult builds
 * a fresh result and ProblemPrinter for each call, so alerts from one test never reach another.
 */
package com.renvalor.ycrash.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.TopUnixParser;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * top → TopAnalyzer → the process table rows, the disk rows and the memory chart data.
 */
class ProcessHTMLBuilderTest {

	private static YCrashResult topResult() {
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		TopAnalysisResult topResult = new TopAnalysisResult();
		TopAnalyzer.buildTaskTable(topResult, new TopUnixParser().parse(YCTestData.lines("top.txt")), null, rcaReport,
				new AtomicInteger(), new MockHttpServletRequest());
		YCrashResult result = new YCrashResult();
		result.setTopResult(topResult);
		// This is the same ProblemPrinter that buildTaskTable wrote its findings into, attached so
		// the row builder can find the alerts.
		result.setRcaReport(rcaReport);
		return result;
	}

	@Test
	void pagesOfRowsInOrderWithAlerts() {
		YCrashResult result = topResult();
		StringBuilder pids = new StringBuilder();
		// Page 1 at 2 rows a page; pids receives the shown process ids, comma-separated in sort
		// order.
		String page1 = ProcessHTMLBuilder.buildTOPTableRows(result, TopTableSorter.Order.CPU_DESCENDING, 1, 2, pids);
		assertEquals("4985,5057", pids.toString());                          // 95.6 and 85.9 % CPU
		assertEquals(2, page1.split("<tr>").length - 1);
		// Both rows are above 80 % CPU, so each carries one danger alert.
		assertEquals(2, page1.split("alert alert-danger").length - 1);
		assertTrue(page1.contains("CPU usage is greater than 80%. Process Id:4985"));

		StringBuilder lastPids = new StringBuilder();
		// At 2 rows a page, page 3 starts at the fifth row; top.txt yields five processes, so only
		// the last is left.
		String page3 = ProcessHTMLBuilder.buildTOPTableRows(result, TopTableSorter.Order.CPU_DESCENDING, 3, 2, lastPids);
		assertEquals("5115", lastPids.toString());                           // 64.9 %, the lowest
		// 64.9 % is under the 80 % limit, so this row carries no alert.
		assertFalse(page3.contains("alert"));

		// A result with no top data yields exactly the NO_DATA_FOUND_ROW constant rather than an
		// empty string.
		assertEquals(ProcessHTMLBuilder.NO_DATA_FOUND_ROW, ProcessHTMLBuilder.buildTOPTableRows(new YCrashResult(), TopTableSorter.Order.CPU_DESCENDING, 1, 2, new StringBuilder()));
	}

	@Test
	void usedMemoryChartInMegabytes() {
		String json = ResourcesHTMLReporter.buildTopUsedMemJSON(topResult(), BytesFormatter.Format.mb);
		// One "{x:" per chart point; the sample gives two.
		assertEquals(2, json.split("\\{x:").length - 1);
		assertTrue(json.contains("y: 2358.9"));
	}

	@Test
	void diskRowsAreClosed() {
		YCrashResult result = new YCrashResult();
		// The 23 here appears in the row as "Used 23.0%", since the float is printed with one
		// decimal.
		result.setDfDatas(List.of(new DFData("tmpfs", 23f, 77f, "24.00gb", "/dev/shm")));
		String rows = StorageHTMLBuilder.buildDFTableRows(result);
		assertTrue(rows.contains("tmpfs</span>"));
		assertTrue(rows.contains("Used 23.0%"));
	}
}
