/*
 * Checks the steps before and after the main GC parse on bundled logs loaded through GCLogs.
 * PreParser.parse is called alone and through DiamondGCParserOrchestrator with a last-period
 * filter and with a start-end filter. The failure counts, JVM duration, start and end timestamps
 * and tenuring summary that the orchestrator fills in are then checked. Each test parses its own
 * log, so no state passes between tests.
 */
package com.renvalor.diamondgc.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * PreParser's time filter and PostParser's failure counts and time range.
 */
class PrePostParserTest {

	@Test
	void preParserKeepsTheLastPeriodAndNeverReturnsNull() {
		List<String> lines = GCLogs.lines("classic-parallel.log");
		// The log ends at 10:00:06; the last 2 seconds hold the 10:00:05 full GC and the
		// 10:00:06 safe point, plus the header lines before the first timestamp.
		List<String> kept = PreParser.parse(lines, GCParserType.GCLineParser, new TimeFilterInput(2, TimeUnitType.SECOND));
		// The sum is written as 3 + 2 + 3. The full GC sits at index 3, so exactly three lines
		// come before it.
		assertEquals(3 + 2 + 3, kept.size());
		assertTrue(kept.get(3).contains("Full GC (System.gc())"));

		GCLog gcLog = new DiamondGCParserOrchestrator().parse(lines, new TimeFilterInput(2, TimeUnitType.SECOND));
		// The same two-second filter gives only one GC event, so the safe point line and the other
		// kept lines are not counted as events.
		assertEquals(1, gcLog.getGcEvents().size());

		// Null lines, a null parser type and a null filter still give a list, not null.
		assertNotNull(PreParser.parse(null, null, null));
		// The blank and empty lines are dropped, which leaves only the "x\r" line.
		assertEquals(1, PreParser.parse(List.of("  ", "x\r", ""), null, null).size());
	}

	@Test
	void preParserKeepsAStartEndWindow() {
		// The window uses UTC. The clear() call zeroes the milliseconds, so the window runs from
		// exactly 10:00:01.000 to 10:00:03.000.
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		start.clear();
		start.set(2018, Calendar.AUGUST, 1, 10, 0, 1);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.SECOND, 2);
		GCLog gcLog = new DiamondGCParserOrchestrator().parse(GCLogs.lines("classic-parallel.log"), new TimeFilterInput(start, end));
		// 10:00:01.120, 10:00:02.340 and 10:00:02.348.
		assertEquals(3, gcLog.getGcEvents().size());
	}

	@Test
	void postParserCountsFailuresAndTimeRange() {
		GCLog gcLog = GCLogs.parse("classic-parallel.log");
		Map<String, GCCauseData> failures = gcLog.getFailuresCount();
		assertEquals(3, failures.size());
		GCCauseData metadata = failures.get("METADATA_GC_THRESHOLD");
		assertEquals(2L, metadata.getCount());
		// Two metadata GCs totalling 0.098 s with a largest of 0.09 s means the other one took
		// 0.008 s.
		assertEquals(0.098f, metadata.getTotalTime(), 1e-6);
		assertEquals(0.09f, metadata.getMaxTime(), 1e-6);
		assertEquals(2L, failures.get("ALLOCATION_FAILURE").getCount());
		assertEquals(1L, failures.get("SYSTEM_GC").getCount());
		// From the first event at 0.558 s to the last timestamped line at 6.000 s.
		assertEquals(5442L, gcLog.getRawJVMDuration());
		assertNotNull(gcLog.getStartTimeStamp());
		assertNotNull(gcLog.getEndTimeStamp());
	}

	@Test
	void postParserFillsTenuringSummary() {
		GCLog gcLog = GCLogs.parse("classic-cms.log");
		// The entry at index 1 is checked, not the first one.
		assertEquals(4352.0, gcLog.getTenuringSummaryData().getCumulativeAgeDatas().get(1).getAvgSizeInKb(), 0.01);
		assertEquals(6, gcLog.getTenuringSummaryData().getMaxThreshold());
	}
}
