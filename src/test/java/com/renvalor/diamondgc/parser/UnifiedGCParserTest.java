/*
 * Feeds JDK 17 unified GC logs through the GCLogs helpers or straight into
 * DiamondGCParserOrchestrator.parse. It checks which parser was chosen, the collector flags, event
 * counts, sizes, times and causes. Sizes come out in KB: for example "4M" is read as 4096. Times
 * come out in seconds: for example a "0.010ms" phase is read as 0.00001. Floats are compared with
 * a tolerance near their last printed digit.
 */
package com.renvalor.diamondgc.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.g1.StringDedupEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * JDK 17 unified logs made on this machine (-Xlog:gc and -Xlog:gc*), through the orchestrator.
 */
class UnifiedGCParserTest {

	@Test
	void g1SingleLinePausesAndConcurrentCycles() {
		GCLog gcLog = GCLogs.parse("unified-g1-gc.log");
		// A -Xlog:gc log has one line per event, so the single-line parser is picked. The
		// -Xlog:gc* log in the next test gets the multi-line one.
		assertEquals(GCParserType.Java9SingleLineGCParser, gcLog.getParserType());
		assertTrue(gcLog.isUnifiedGCLog());
		assertTrue(gcLog.isG1GCLog());
		assertEquals(15, gcLog.getGcEvents().size());

		GCEvent first = GCLogs.event(gcLog, 0);
		assertEquals(GCEventSubType.INITIAL_MARK, first.getGCEventSubType());
		assertEquals(28672L, first.getOverallSize().getStartHeapSize());
		assertEquals(65536L, first.getOverallSize().getAllocatedSize());
		assertEquals(0.001676f, first.getGcTime().getSTWTime(), 1e-7);
		assertEquals(List.of("G1_HUMONGOUS_ALLOCATION"), first.getGCCauseTypes());

		assertEquals(GCEventSubType.G1_REMARK, GCLogs.event(gcLog, 1).getGCEventSubType());
		assertEquals(GCEventSubType.CLEANUP, GCLogs.event(gcLog, 2).getGCEventSubType());
		GCEvent cycle = GCLogs.event(gcLog, 3);
		assertEquals(GCEventSubType.G1_CONCURRENT_MARK, cycle.getGCEventSubType());
		// The concurrent mark cycle's duration is counted as concurrent time, not as
		// stop-the-world time.
		assertEquals(0.006264f, cycle.getGcTime().getConcurrentTime(), 1e-7);
	}

	@Test
	void g1MultiLineGenerationsFromRegions() {
		GCLog gcLog = GCLogs.parse("unified-g1-gcstar.log");
		assertEquals(GCParserType.Java9MultiLineGCParser, gcLog.getParserType());
		assertTrue(gcLog.isJava9MultiLineGCLog());
		// A region size of 1024 KB (1M) is what turns the region counts in the next event into
		// sizes.
		assertEquals(1024L, gcLog.getHeapRegionSize());
		assertEquals(4, gcLog.getGcEvents().size());

		GCEvent first = GCLogs.event(gcLog, 0);
		assertEquals(13312L, first.getOverallSize().getStartHeapSize());
		assertEquals(3072L, first.getOverallSize().getEndHeapSize());
		// Eden 13->0 and survivor 0->2 regions of 1M.
		assertEquals(13312L, first.getYoungGenSize().getStartHeapSize());
		assertEquals(2048L, first.getYoungGenSize().getEndHeapSize());
		// The overall start of 13312 equals the young start, so old held nothing before. After the
		// pause, 2048 young plus 1024 old gives the overall end of 3072.
		assertEquals(1024L, first.getOldGenSize().getEndHeapSize());
		assertEquals(73L, first.getMetaSpaceSize().getEndHeapSize());
		assertEquals(0.001562f, first.getGcTime().getRealTime(), 1e-7);

		GCEvent full = GCLogs.event(gcLog, 3);
		assertEquals(GCEventType.FULL, full.getGcEventType());
		assertEquals(List.of("SYSTEM_GC"), full.getGCCauseTypes());
		assertEquals(14336L, full.getOverallSize().getStartHeapSize());
		assertEquals(7168L, full.getOverallSize().getEndHeapSize());
	}

	@Test
	void zgcCyclesAndAllocationStalls() {
		GCLog gcLog = GCLogs.parse("unified-zgc-gc.log");
		assertTrue(gcLog.isZGCLog());
		assertEquals(4, gcLog.getGcEvents().size());
		// Allocation stalls are collected apart from the cycles: 9 stalls against 4 events.
		assertEquals(9, gcLog.getAllocationStalls().size());
		assertEquals(0.005249f, gcLog.getAllocationStalls().get(0).getGCTime().getRealTime(), 1e-7);
		GCEvent first = GCLogs.event(gcLog, 0);
		assertEquals(65536L, first.getOverallSize().getStartHeapSize());
		assertEquals(65536L, first.getOverallSize().getAllocatedSize());
		// ZGC causes keep the log's own wording, such as "Allocation Stall" here or "Warmup"
		// below. G1 causes come out as names like "SYSTEM_GC".
		assertEquals(List.of("Allocation Stall"), first.getGCCauseTypes());
	}

	@Test
	void zgcPhasesFillZDetail() {
		List<String> lines = List.of(
				"[0.084s][info][gc,start    ] GC(1) Garbage Collection (Warmup)",
				"[0.084s][info][gc,phases   ] GC(1) Pause Mark Start 0.010ms",
				"[0.085s][info][gc,phases   ] GC(1) Concurrent Mark 0.752ms",
				"[0.085s][info][gc,phases   ] GC(1) Pause Mark End 0.020ms",
				"[0.085s][info][gc,phases   ] GC(1) Concurrent Process Non-Strong References 0.124ms",
				"[0.086s][info][gc,phases   ] GC(1) Pause Relocate Start 0.030ms",
				"[0.086s][info][gc,phases   ] GC(1) Concurrent Relocate 0.368ms",
				"[0.086s][info][gc          ] GC(1) Garbage Collection (Warmup) 14M(22%)->4M(6%)");
		// parse accepts lines held in memory, so a cycle can be built here without a resource
		// file.
		GCLog gcLog = new DiamondGCParserOrchestrator().parse(lines);
		GCEvent cycle = GCLogs.event(gcLog, 0);
		assertNotNull(cycle.getZDetail());
		// Only the three Pause phases count as stop-the-world time: 0.010 + 0.020 + 0.030 =
		// 0.060ms, or 0.00006 s.
		assertEquals(0.00006f, cycle.getGcTime().getSTWTime(), 1e-8);
		// Real time is the sum of all six phases: the pauses' 0.060ms plus 0.752 + 0.124 + 0.368
		// of concurrent work gives 1.304ms, or 0.001304 s.
		assertEquals(0.001304f, cycle.getGcTime().getRealTime(), 1e-7);
		// The "4M" after the arrow is the end size, 4 × 1024 = 4096 KB. The percentages are not
		// used here.
		assertEquals(4096L, cycle.getOverallSize().getEndHeapSize());
		assertEquals(List.of("Warmup"), cycle.getGCCauseTypes());
	}

	/** Each block's totals, not the per-run figures under Last Exec, and a one-line Total Process record. */
	@Test
	void stringDedupTotals() {
		// Starts from a real gc* log so the string dedup lines arrive after ordinary G1 events, as
		// they would in a full log.
		List<String> lines = new ArrayList<>(GCLogs.lines("unified-g1-gcstar.log"));
		for (int run = 1; run <= 2; run++) {
			// The two blocks get timestamps of 1.1s and 1.2s, and each block's Total Exec figures
			// grow with the run number.
			String tag = "[1." + run + "s][info][gc,stringdedup] ";
			lines.add(tag + "Last Exec: 0.341ms, Idle: 0.000ms, Blocked: 0/0.000ms");
			lines.add(tag + "   Inspected:              100");
			lines.add(tag + " Deduplicated:               50( 50.0%)    1.0KB ( 45.8%)");
			lines.add(tag + " Total Exec: " + run + "/0.719ms, Idle: 2/1112.047ms, Blocked: 0/0.000ms, TOTAL BLOCKED: 0/0.000ms");
			lines.add(tag + "   Inspected:              " + run * 1000);
			lines.add(tag + " Deduplicated:              " + run * 400 + "( 40.0%)    8.0KB ( 5.9%)");
		}
		lines.add("[2.000s][info][gc,stringdedup] Total Process: 9 / 88.522ms, Inspected: 2468016, Deduplicated: 1770715 ( 71.744%) 199.30MB");

		List<StringDedupEvent> events = new DiamondGCParserOrchestrator().parse(lines).getStringDedupEvents();
		// Three events come from two blocks plus the one-line Total Process record. The Last Exec
		// lines do not add events of their own.
		assertEquals(3, events.size());
		// The first block's total is 1 × 400 = 400, not the 50 on its Last Exec line.
		assertEquals(400, events.get(0).getTotalExecDetail().getDeduplicatedCount());
		// The exec count is the number before the slash in "Total Exec: 2/0.719ms".
		assertEquals(2, events.get(1).getTotalExecDetail().getExecCount());
		assertEquals(800, events.get(1).getTotalExecDetail().getDeduplicatedCount());
		assertEquals(9, events.get(2).getTotalExecDetail().getExecCount());
		// The Total Process time is kept as the 88.522 printed in the log.
		assertEquals(88.522f, events.get(2).getTotalExecDetail().getExecTime(), 1e-3);
	}
}
