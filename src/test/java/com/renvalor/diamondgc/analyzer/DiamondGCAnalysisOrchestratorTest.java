/*
 * Runs the GC analysis orchestrator on hand-built logs and checks what it concludes. Each test
 * builds a GCLog from events at fixed UTC instants, runs it through analyse with either a pause
 * threshold or null, and reads the resulting heap stats, GC stats and flags. The tests cover
 * averages and totals, long pauses, memory leaks from a closing run of Full GCs, frequent Full
 * GCs, and events whose real or system time stands out. Most tests also pass the result to the
 * static detectProblems and check which problem types it reports.
 */
package com.renvalor.diamondgc.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.entity.GCThreshold;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The analysis rules on hand-built GC events (sizes in KB, times in seconds).
 */
class DiamondGCAnalysisOrchestratorTest {

	/**
	 * Event times are milliseconds after the base instant, so MINUTE spaces events one minute
	 * apart; HEAP is 1048576 KB, the allocated size of every event's overall heap.
	 */
	private static final long MINUTE = 60000L;
	private static final long HEAP = 1048576L;

	/**
	 * Builds one event at base instant plus whenMs. User time is 80% and system time 20% of real,
	 * so user plus system equals real and neither time check in
	 * gcThreadsWaitingOrInKernelAreListed fires; stop-the-world time equals real. The old
	 * generation is set to half of each overall size.
	 */
	private static GCEvent event(long whenMs, GCEventType type, float real, long startKB, long endKB) {
		GCEvent event = new GCEvent();
		Calendar when = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		when.setTimeInMillis(1500000000000L + whenMs);
		event.setWhen(new GCEventCalendar(when, GCEventDateFormat.ABSOLUTE, null));
		event.setGcEventType(type);
		event.setGcTime(new GCTime(real * 0.8f, real * 0.2f, real));
		event.getGcTime().setSTWTime(real);
		event.setOverallSize(new EventHeapSize(startKB, endKB, HEAP));
		event.setOldGenSize(new EventHeapSize(startKB / 2, endKB / 2, HEAP / 2));
		return event;
	}

	/**
	 * Each analysis gets its own orchestrator and its own mock request; a null threshold makes the
	 * orchestrator use its default limits.
	 */
	private static GCAnalysisResult analyse(GCLog gcLog, GCThreshold threshold) {
		return new DiamondGCAnalysisOrchestrator().orchestrate(gcLog, "gc.log", threshold, null, new MockHttpServletRequest());
	}

	@Test
	void heapSizesCountsAndPauseTimes() {
		GCLog gcLog = new GCLog();
		gcLog.addGCEvent(event(0, GCEventType.YOUNG, 0.02f, 300000, 100000));
		gcLog.addGCEvent(event(MINUTE, GCEventType.YOUNG, 0.04f, 400000, 150000));
		gcLog.addGCEvent(event(2 * MINUTE, GCEventType.FULL, 0.6f, 500000, 90000));

		GCAnalysisResult result = analyse(gcLog, null);

		// The heap size is the allocated size of 1048576 KB, while the peak is the largest start
		// size among the events, 500000 KB.
		assertEquals(HEAP, result.getJVMHeapStats().getOverallSize());
		assertEquals(500000L, result.getJVMHeapStats().getPeakOverallSize());
		GCStats gcStats = result.getJVMHeapStats().getGCStats();
		assertEquals(3, gcStats.getGcCount());
		assertEquals(2, gcStats.getYoungGCCount());
		assertEquals(1, gcStats.getFullGCCount());
		// The average pause is (0.02 + 0.04 + 0.6) / 3 = 0.22 s, and the largest is the 0.6 s Full
		// GC.
		assertEquals(0.22f, gcStats.getGcAvgTime(), 1e-6);
		assertEquals(0.6f, gcStats.getGCMaxTime(), 1e-6);
		// Three events one minute apart leave two gaps of 60000 ms, so the average interval is
		// 60000.
		assertEquals(MINUTE, gcStats.getGcAvgIterval(), 1e-3);
		// Reclaimed size is start minus end per event: 300000-100000, 400000-150000 and
		// 500000-90000 KB.
		assertEquals(200000 + 250000 + 410000, gcStats.getTotalReclaimedSize());
		assertEquals(3, gcStats.getPauseGCTimeStats().getCount());
		assertEquals(0.66f, gcStats.getPauseGCTimeStats().getTotalTime(), 1e-6);
		assertTrue(gcStats.getLongPauses().isEmpty());
		assertFalse(result.isMemoryLeak());
		assertNull(result.getConsecutiveFullGCStats());
		assertTrue(DiamondGCAnalysisOrchestrator.detectProblems(result, new MockHttpServletRequest()).isEmpty());
	}

	@Test
	void longPausesAreJudgedPerPhaseAndListedOnce() {
		GCLog gcLog = new GCLog();
		// One event with two stop-the-world phases, 2.5 s and 1.5 s, both over the 1.0 s
		// threshold; it must still be listed only once.
		GCEvent twoLongPhases = event(0, GCEventType.OTHER, 2.5f, 300000, 100000);
		GCTime secondPhase = new GCTime(1.5f);
		secondPhase.setSTWTime(1.5f);
		twoLongPhases.getGcTime().addGCTime(secondPhase);
		gcLog.addGCEvent(twoLongPhases);
		gcLog.addGCEvent(event(MINUTE, GCEventType.YOUNG, 0.9f, 300000, 100000));
		gcLog.addGCEvent(event(2 * MINUTE, GCEventType.FULL, 1.0f, 300000, 100000));

		// With the two-phase event counted once and the 0.9 s young GC under the limit, the second
		// of the two long pauses is the 1.0 s Full GC, equal to the threshold.
		GCAnalysisResult result = analyse(gcLog, new GCThreshold(1.0f));

		List<GCEvent> longPauses = result.getJVMHeapStats().getGCStats().getLongPauses();
		assertEquals(2, longPauses.size());
		assertSame(twoLongPhases, longPauses.get(0));
		assertTrue(DiamondGCAnalysisOrchestrator.detectProblems(result, new MockHttpServletRequest()).contains(GCProblemType.LONG_PAUSE));
	}

	@Test
	void consecutiveFullGCsThatReclaimLittleAtTheEndAreAMemoryLeak() {
		GCLog leaking = new GCLog();
		GCLog recovering = new GCLog();
		// Four young GCs fill the first minutes identically in both logs, so the logs differ only
		// in what their Full GCs reclaim.
		for (int i = 0; i < 4; i++) {
			leaking.addGCEvent(event(i * MINUTE, GCEventType.YOUNG, 0.05f, 600000, 500000));
			recovering.addGCEvent(event(i * MINUTE, GCEventType.YOUNG, 0.05f, 600000, 500000));
		}
		// Five Full GCs three minutes apart, from minute 10 to minute 22. The leaking log frees
		// 10000 of 1048576 KB each time and the recovering one frees 520000 KB.
		for (int i = 0; i < 5; i++) {
			// 1% of the heap reclaimed by each Full GC, against 50% when the heap recovers
			leaking.addGCEvent(event((10 + 3 * i) * MINUTE, GCEventType.FULL, 2f, 950000, 940000));
			recovering.addGCEvent(event((10 + 3 * i) * MINUTE, GCEventType.FULL, 2f, 950000, 430000));
		}

		GCAnalysisResult leak = analyse(leaking, null);
		assertTrue(leak.getConsecutiveFullGCStats().isProblemAtEnd());
		// All five Full GCs form a single run, the first and only entry in the consecutive list.
		assertEquals(5, leak.getConsecutiveFullGCStats().getConsecutiveGCEvents().get(0).getConsecutiveOccuranceCount());
		assertTrue(leak.isMemoryLeak());
		List<GCProblemType> problems = DiamondGCAnalysisOrchestrator.detectProblems(leak, new MockHttpServletRequest());
		assertTrue(problems.contains(GCProblemType.MEMORY_LEAK) && problems.contains(GCProblemType.CONS_FULL_GC), problems.toString());

		GCAnalysisResult noLeak = analyse(recovering, null);
		// The recovering log still records its run of Full GCs, yet reports no leak, because those
		// GCs free half the heap.
		assertEquals(1, noLeak.getConsecutiveFullGCStats().getConsecutiveGCEvents().size());
		assertFalse(noLeak.isMemoryLeak());

		// a young GC after the run: the run is no longer at the end
		leaking.addGCEvent(event(40 * MINUTE, GCEventType.YOUNG, 0.05f, 950000, 900000));
		// The same leaking log is analysed again with a young GC added at minute 40, after the
		// run.
		assertFalse(analyse(leaking, null).getConsecutiveFullGCStats().isProblemAtEnd());
	}

	@Test
	void moreThanOneFullGCPerHourOverSixHoursIsFrequent() {
		GCLog frequent = new GCLog();
		// Eleven Full GCs 36 minutes apart; the last falls at 360 minutes, six hours after the
		// first.
		for (int i = 0; i <= 10; i++) {
			// 11 Full GCs over 6 hours: more than one per hour on average
			frequent.addGCEvent(event(i * 36 * MINUTE, GCEventType.FULL, 0.5f, 600000, 550000));
		}
		GCAnalysisResult result = analyse(frequent, null);
		assertTrue(result.getIsFrequentFullGC());
		assertTrue(DiamondGCAnalysisOrchestrator.detectProblems(result, new MockHttpServletRequest()).contains(GCProblemType.FREQUENT_FULL_GC));

		GCLog rare = new GCLog();
		// Six Full GCs 72 minutes apart also span 360 minutes, six in six hours, which is no more
		// than one per hour.
		for (int i = 0; i <= 5; i++) {
			rare.addGCEvent(event(i * 72 * MINUTE, GCEventType.FULL, 0.5f, 600000, 550000));
		}
		assertFalse(analyse(rare, null).getIsFrequentFullGC());
	}

	@Test
	void gcThreadsWaitingOrInKernelAreListed() {
		GCLog gcLog = new GCLog();
		GCEvent waiting = event(0, GCEventType.YOUNG, 0.5f, 300000, 100000);
		// User 0.01 plus system 0.01 is 0.02 s, well under the 0.5 s real time, so the GC threads
		// spent most of the pause neither on CPU nor in the kernel.
		waiting.setGcTime(new GCTime(0.01f, 0.01f, 0.5f));
		GCEvent kernel = event(MINUTE, GCEventType.YOUNG, 0.05f, 300000, 100000);
		// System time 0.04 exceeds user time 0.02; user plus system is 0.06 s, above the 0.05 s
		// real time, so this event lands only in the second list.
		kernel.setGcTime(new GCTime(0.02f, 0.04f, 0.05f));
		gcLog.addGCEvent(waiting);
		gcLog.addGCEvent(kernel);
		gcLog.addGCEvent(event(2 * MINUTE, GCEventType.YOUNG, 0.05f, 300000, 100000));

		GCAnalysisResult result = analyse(gcLog, null);

		// Comparing with List.of checks that each list holds exactly that one event, in neither
		// case the default third event.
		assertEquals(List.of(waiting), result.getRealTimeHigherThanUserAndSystem());
		assertEquals(List.of(kernel), result.getSysTimeHigherThanUser());
	}
}
