/*
 * Checks FastThreadComparatorOrchestrator on a file holding two HotSpot dumps taken 2 s apart.
 * Each dump is first analysed on its own, then the results are compared for threads held in one
 * state across dumps, the method profiler and the newly blocked threads. AnalysisResults built by
 * hand test NewlyBlockedThreadsComparator and sorting by timestamp on their own.
 */
package com.renvalor.fastthread.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MethodExecutionTime;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameThreadAcrossDumps;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FastThreadComparatorOrchestratorTest {

	/**
	 * Each dump gets a new analysis orchestrator, and the results keep the order of the dumps in
	 * the file.
	 */
	static List<AnalysisResult> analyseTwoDumps() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(FastThreadComparatorOrchestratorTest.class.getResource("/fastthread/hotspot-two-dumps.txt").toURI()));
		List<AnalysisResult> results = new ArrayList<AnalysisResult>();
		for (ThreadDump dump : new ThreadDumpParserOrchestrator().parse(lines, "two.txt").getThreadDumps()) {
			results.add(new ThreadDumpAnalysisOrchestrator().orchestrate(dump, null));
		}
		return results;
	}

	/**
	 * Turns each method's threads into sorted names, so the maps can be compared with Map.of.
	 */
	static Map<String, List<String>> names(Map<String, List<FThread>> threadsByMethod) {
		return threadsByMethod.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
				e -> e.getValue().stream().map(FThread::getName).sorted().collect(Collectors.toList())));
	}

	@Test
	void threadsThatStayInOneStateAcrossTheDumps() throws Exception {
		MultiDumpAnalysisResult comparison = new FastThreadComparatorOrchestrator().compare(analyseTwoDumps());

		assertEquals(2, comparison.getFilteredAnalysisResults().size(), "dumps 2 s apart are one group");
		assertEquals(Map.of("Busy.spin", List.of("spinner")), names(comparison.getLoopingThreads()), "thread mill");
		assertEquals(Map.of("Busy.lambda$main$1", List.of("waiter")), names(comparison.getBlockedThreads()), "atherosclerosis");
		assertEquals(Map.of("java.lang.Thread.sleep", List.of("holder")), names(comparison.getTimedWaitingThreads()));
		assertEquals(Map.of("java.lang.Object.wait", List.of("Finalizer", "main")), names(comparison.getWaitingThreads()));
		// The table has one row per thread in the dumps, 6 in all.
		assertEquals(6, comparison.getTv().getData().size(), "one table row per thread");
		assertNull(comparison.getNewlyBlockedThreads(), "waiter was blocked in both dumps");
	}

	@Test
	void additivesAreThreadsBlockedOnALockOnlySinceTheDumpBefore() {
		FThread holder = thread("holder"), waiter = thread("waiter"), newcomer = thread("newcomer");
		AnalysisResult first = result("first", 2024, 10), second = result("second", 2024, 10);
		// The blocked lists are mutable ArrayLists, while the maps around them are immutable
		// Map.of maps.
		first.setBlockedThreadsMap(Map.of(new Lock("0x1"), new BlockerBlocked(holder, new ArrayList<FThread>(List.of(waiter)))));
		second.setBlockedThreadsMap(Map.of(new Lock("0x1"), new BlockerBlocked(holder, new ArrayList<FThread>(List.of(waiter, newcomer)))));
		MultiDumpAnalysisResult comparison = new MultiDumpAnalysisResult();
		comparison.setAnalysisResults(Arrays.asList(first, second));

		@SuppressWarnings("unchecked")
		Map<Lock, BlockerBlocked> additives = (Map<Lock, BlockerBlocked>) new NewlyBlockedThreadsComparator().analyze(comparison);

		// The waiter was already blocked on lock 0x1 in the first dump, so only the newcomer is
		// new, still under the same holder.
		assertEquals(List.of(newcomer), additives.get(new Lock("0x1")).getBlockeds());
		assertEquals(holder, additives.get(new Lock("0x1")).getBlocker());
	}

	private static FThread thread(String name) {
		FThread thread = new FThread();
		thread.setName(name);
		thread.setThreadId(name);
		return thread;
	}

	@Test
	void theProfilerTimesAMethodRunningInEveryDump() throws Exception {
		MultiDumpAnalysisResult comparison = new FastThreadComparatorOrchestrator().compare(analyseTwoDumps());

		List<SameThreadAcrossDumps> spinners = comparison.getMethodsExecutingThreads().get("Busy.spin");
		assertEquals(1, spinners.size());
		// Dump ids start at 1, and spinner runs Busy.spin in both dumps.
		assertEquals(Arrays.asList(1, 2), spinners.get(0).getDumpIds());
		MethodExecutionTime spin = comparison.getMethodsExecutionTime().get(0);
		assertEquals("Busy.spin", spin.getMethod());
		// The time is the 2000 ms between the two dumps.
		assertEquals(2000f, spin.getExecutionTime());
		assertTrue(spin.isGreaterThanExecTime(), "it ran in every dump, so longer than the time between them");
	}

	@Test
	void sortByTimestampPutsDumpsWithoutTimeLast() {
		// A year of 0 leaves the dump without a timestamp.
		AnalysisResult late = result("late", 2024, 10), noTime = result("none", 0, 0), early = result("early", 2024, 9);
		List<AnalysisResult> results = new ArrayList<AnalysisResult>(Arrays.asList(late, noTime, early));

		FastThreadComparatorOrchestrator.sortByTimestamp(results);

		// Timed dumps come first, oldest first (9 o'clock before 10 o'clock), and the one without
		// a time comes last.
		assertEquals(Arrays.asList(early, late, noTime), results);
	}

	/**
	 * Builds a result around a named dump. When the year is above 0, the dump is timestamped 15
	 * January of that year at the given hour.
	 */
	private static AnalysisResult result(String name, int year, int hour) {
		ThreadDump dump = new ThreadDump();
		dump.setFileName(name);
		if (year > 0) {
			dump.setTimestamp(new GregorianCalendar(year, 0, 15, hour, 0, 0));
		}
		return new AnalysisResult(dump);
	}
}
