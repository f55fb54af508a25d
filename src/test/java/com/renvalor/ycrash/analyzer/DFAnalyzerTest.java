/*
 * Runs df output through DiskUsageUnixParser and DFAnalyzer, with the disk threshold taken from a
 * system property. StorageHTMLBuilder then renders the rows and reads their RCA items back from
 * the same ProblemPrinter, held in a YCrashResult.
 */
package com.renvalor.ycrash.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.parser.DiskUsageUnixParser;
import com.renvalor.ycrash.report.StorageHTMLBuilder;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * df → DFAnalyzer → StorageHTMLBuilder: file systems at or above the disk threshold come first,
 * with an RCA item shown in their row.
 */
class DFAnalyzerTest {

	@AfterEach
	void clear() {
		// The threshold is a JVM-wide system property, so it is cleared after each test to keep it
		// from leaking into other tests.
		System.clearProperty("threshold.DISK_PERCENTAGE");
	}

	@Test
	void fullFileSystemsComeFirstWithAnAlert() {
		// At 20, only /dev/vda, at 23% used, reaches the threshold and gets an alert.
		System.setProperty("threshold.DISK_PERCENTAGE", "20");
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		List<DFData> dfDatas = DFAnalyzer.analyze(new DiskUsageUnixParser().parse(YCTestData.lines("df.txt")), rcaReport, new MockHttpServletRequest());

		assertEquals(4, dfDatas.size());
		assertEquals("/dev/vda", dfDatas.get(0).getFileSystem());           // 23% >= 20%
		// Rows hold the numbers of their RCA items, here item 1; a row without one holds null
		// rather than an empty list.
		assertEquals(List.of(1), dfDatas.get(0).getRcaReportItems());
		assertEquals(Pattern.DISK_USAGE, rcaReport.getProblemCountDescription(1).getPattern());
		assertEquals("/dev/shm", dfDatas.get(1).getMountedOn());            // then the largest total first
		assertNull(dfDatas.get(1).getRcaReportItems());

		YCrashResult result = new YCrashResult();
		result.setDfDatas(dfDatas);
		result.setRcaReport(rcaReport);
		String rows = StorageHTMLBuilder.buildDFTableRows(result);
		// Exactly one danger alert is rendered, in the row of the file system that passed the
		// threshold.
		assertEquals(1, rows.split("alert alert-danger").length - 1);
		assertTrue(rows.contains("Disk usage of /dev/vda is greater than 20%."));
	}
}
