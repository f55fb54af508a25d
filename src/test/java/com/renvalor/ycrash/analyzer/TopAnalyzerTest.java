/*
 * Covers the top path: TopParserFactory picks a parser from the lines, the parser yields one
 * TopData per snapshot, and TopAnalyzer.buildTaskTable fills a TopAnalysisResult with per-process
 * averages, per-snapshot series and host memory series. The rule checks read the ProblemPrinter
 * that the analyzer fills. CPU items are numbered and linked to rows, high sys and us time raise
 * host warnings, and low free memory or high swap raise memory items. The ps data, the report and
 * the counter may each be null.
 */
package com.renvalor.ycrash.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.entity.OSType;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TotalUsedFree;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.PSParser;
import com.renvalor.ycrash.parser.TopParser;
import com.renvalor.ycrash.parser.TopParserFactory;
import com.renvalor.ycrash.parser.TopUnixParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * top output → parser → TopAnalyzer: the process table, the series and the RCA rules.
 */
class TopAnalyzerTest {

	/**
	 * Runs the analyzer with no ps data, so commands come from top alone.
	 */
	private static TopAnalysisResult analyze(List<TopData> topDatas, ProblemPrinter rcaReport, AtomicInteger counter) {
		TopAnalysisResult result = new TopAnalysisResult();
		TopAnalyzer.buildTaskTable(result, topDatas, null, rcaReport, counter, new MockHttpServletRequest());
		return result;
	}

	/** Real `top -b -n 2` of this machine with `ps -eLf` for the full commands. */
	@Test
	void linuxTopGivesPerProcessAveragesSeriesAndCPUItems() {
		List<String> lines = YCTestData.lines("top.txt");
		TopParser parser = TopParserFactory.chooseParser(lines);
		assertInstanceOf(TopUnixParser.class, parser);
		List<TopData> topDatas = parser.parse(lines);
		assertEquals(2, topDatas.size());

		TopAnalysisResult result = new TopAnalysisResult();
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		AtomicInteger counter = new AtomicInteger();
		// The ps lines supply full command lines for the pids they contain, and the counter
		// receives the number of processes flagged for CPU.
		TopAnalyzer.buildTaskTable(result, topDatas, PSParser.parse(YCTestData.lines("ps.txt")), rcaReport, counter, new MockHttpServletRequest());

		assertEquals(OSType.LINUX, result.getTopDataType());
		Map<Long, TaskTableRow> table = result.getTable();
		assertEquals(5, table.size());
		TaskTableRow row = table.get(4985L);
		assertEquals(95.6f, row.getCpu(), 0.001);          // (81.2 + 110.0) / 2
		assertEquals(1.5f, row.getMemory(), 0.001);        // (1.4 + 1.6) / 2
		assertEquals(81.2f, row.getCpuStats().get(0).getData(), 0.001);
		assertEquals(110.0f, row.getCpuStats().get(1).getData(), 0.001);
		assertEquals("0:07.81", row.getDuration());
		// The TIME+ value 0:07.81 is minutes, seconds and hundredths, so 7.81 s becomes 7810 ms.
		assertEquals(7810, row.getDurationInms());
		assertEquals(TaskType.SLEEPING, row.getProcessStatus());
		assertEquals("root", row.getUser());
		assertEquals("/usr/lib/jvm/java-17/bin/javac -d /tmp/b @/tmp/b.txt", row.getCommand()); // from ps
		assertEquals("javac", table.get(5115L).getCommand());                                 // not in ps

		Calendar first = result.getTopDataTimestamps().get(0);
		assertEquals("23:25:13", result.getTotalMemoryStats().get(0).getTime());
		assertEquals(23, first.get(Calendar.HOUR_OF_DAY));
		// MiB values are turned into bytes by multiplying by 1024 twice, and the delta of 1024
		// absorbs float rounding.
		assertEquals(24104.6 * 1024 * 1024, result.getTotalMemoryStats().get(0).getData(), 1024);  // MiB Mem
		assertEquals(2358.9 * 1024 * 1024, result.getUsedMemoryStats().get(1).getData(), 1024);

		// CPU above 80 on average: 4985 (95.6) and 5057 (85.9); 5011 (69.25) is not.
		assertEquals(2, counter.get());
		// Problems are grouped by the effect of their pattern, and both CPU items land in the same
		// list.
		assertEquals(2, rcaReport.getProblemCountMap().get(Pattern.CPU_USAGE.getEffect()).size());
		assertEquals(1, row.getRcaReportItems().size());
		// The row stores item numbers, which are looked up in the report to get the description.
		ProblemCountDescription item = rcaReport.getProblemCountDescription(row.getRcaReportItems().get(0));
		assertEquals(Pattern.CPU_USAGE, item.getPattern());
		assertTrue(item.getHeaderDescription().contains("Process Id:4985<"));               // M3FinServlet reads the pid back
		assertNull(table.get(5011L).getRcaReportItems());
		assertTrue(rcaReport.getWarningCountMap().isEmpty());   // host: 48.4 us, 1.6 sy, 92% free
	}

	/** sy 25.21 > 20 and sy > us on the (hand-written) macOS top. */
	@Test
	void highSystemTimeGivesHostWarnings() {
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		List<String> lines = YCTestData.lines("top-mac.txt");
		analyze(TopParserFactory.chooseParser(lines).parse(lines), rcaReport, new AtomicInteger());

		List<ProblemCountDescription> warnings = rcaReport.getWarningCountMap().get(Pattern.Effect.UNRESPONSIVE);
		assertEquals(2, warnings.size());
		// Warnings come in the order sys, then us, both under the UNRESPONSIVE effect, and the
		// same two are also kept per device.
		assertEquals(Pattern.SYS_TIME, warnings.get(0).getPattern());
		assertTrue(warnings.get(0).getHeaderDescription().startsWith("System(sys) time is very high. "));
		assertEquals(Pattern.US_TIME, warnings.get(1).getPattern());
		assertEquals(2, rcaReport.getDeviceProblemCountMap().get(Pattern.Effect.UNRESPONSIVE).size());
	}

	/**
	 * Builds a Linux snapshot with only memory and swap. Used is total minus free minus
	 * buff/cache, and swap total equals memory total, so swap percentages are of total memory.
	 */
	private static TopData snapshot(double total, double free, double buffCache, double swapUsed) {
		TopData topData = new TopData(OSType.LINUX);
		topData.setMemStats(new TotalUsedFree(total, total - free - buffCache, free, buffCache, 0));
		topData.setSwapStats(new TotalUsedFree(total, swapUsed, total - swapUsed));
		return topData;
	}

	@Test
	void freeMemoryBelowTenOrFivePercentAndSwapAboveTenPercent() {
		ProblemPrinter warn = new ProblemPrinter(Boolean.TRUE);
		// Free plus buff/cache is 50 + 30 of 1000, which is 8%: below ten percent but not below
		// five, so the item is a warning.
		analyze(List.of(snapshot(1000, 50, 30, 0)), warn, null);             // 8% free
		assertEquals(Pattern.MEM_WARN, warn.getProblemCountDescription(1).getPattern());
		assertEquals(Severity.WARNING, warn.getProblemCountDescription(1).getSeverity());

		ProblemPrinter danger = new ProblemPrinter(Boolean.TRUE);
		// The two snapshots average to (40 + 40) / 2 = 40 of 1000 available, which is 4%, and to
		// (150 + 50) / 2 = 100 of swap, which is 10%.
		analyze(List.of(snapshot(1000, 20, 20, 150), snapshot(1000, 30, 10, 50)), danger, null); // 4% free, 10% swap
		assertEquals(Pattern.MEM_DANGER, danger.getProblemCountDescription(1).getPattern());
		assertNull(danger.getProblemCountDescription(2));                     // swap 10% is not more than 10%

		ProblemPrinter swap = new ProblemPrinter(Boolean.TRUE);
		// Swap of 120 out of 1000 is 12%, above ten, while 50% free raises no memory item, so the
		// swap item is item 1.
		analyze(List.of(snapshot(1000, 500, 0, 120)), swap, null);
		assertEquals(Pattern.SWAP_WARN, swap.getProblemCountDescription(1).getPattern());
		assertTrue(swap.getProblemCountDescription(1).getHeaderDescription().contains("Used swap memory is more than 10% of total memory. "));
	}

	@Test
	void processAbsentFromASnapshotGetsZeroPointButAverageOfPresentOnes() {
		List<String> lines = new ArrayList<>(YCTestData.lines("top.txt"));
		List<TopData> topDatas = new TopUnixParser().parse(lines);
		// Pid 5115 is removed from the second snapshot only.
		topDatas.get(1).getTopTasks().removeIf(task -> task.getPid() == 5115L);
		TaskTableRow row = analyze(topDatas, null, null).getTable().get(5115L);
		// Its CPU is averaged over the one snapshot it appears in, giving 43.8, while its series
		// still has two points, the absent one as 0.
		assertEquals(43.8f, row.getCpu(), 0.001);
		assertEquals(0f, row.getCpuStats().get(1).getData());
		assertEquals(2, row.getCpuStats().size());
	}

	@Test
	void readsCpuTimesOfTopAndPs() {
		assertEquals(44770, TopAnalyzer.durationInms("0:44.77"));
		// Three colon fields are hours, minutes and seconds, and a fraction after the seconds adds
		// hundredths: 62 gives 620 ms.
		assertEquals((176 * 3600 + 29 * 60 + 37) * 1000L, TopAnalyzer.durationInms("176:29:37"));
		assertEquals(((21 * 3600 + 16 * 60 + 40) * 1000L) + 620, TopAnalyzer.durationInms("21:16:40.62"));
		// A day count before a dash adds 86400 seconds per day, and text that is not a time gives
		// 0.
		assertEquals((86400 + 2 * 3600 + 3 * 60 + 4) * 1000L, TopAnalyzer.durationInms("1-02:03:04"));
		assertEquals(0, TopAnalyzer.durationInms("n/a"));
		// round keeps two decimals, so 78.456 becomes 78.46.
		assertEquals(78.46f, TopAnalyzer.round(78.456f));
	}
}
