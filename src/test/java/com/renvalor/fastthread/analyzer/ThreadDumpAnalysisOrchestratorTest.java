/*
 * Checks ThreadDumpAnalysisOrchestrator on dumps parsed by ThreadDumpParserOrchestrator and on
 * dumps built by hand. It covers deadlocks and the blocked-thread map, grouping by state, name and
 * daemon status, repeated stack traces, and joining top CPU and memory rows onto threads. The
 * helpers turn thread lists into sorted name lists, so the checks do not depend on the order the
 * analysis returns threads in.
 */
package com.renvalor.fastthread.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ThreadDumpAnalysisOrchestratorTest {

	/**
	 * Parses the named resource and returns only the first dump in it.
	 */
	static ThreadDump dump(String name) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(ThreadDumpAnalysisOrchestratorTest.class.getResource("/fastthread/" + name).toURI()));
		return new ThreadDumpParserOrchestrator().parse(lines, name).get(0);
	}

	static List<String> names(List<FThread> threads) {
		return threads.stream().map(FThread::getName).sorted().collect(Collectors.toList());
	}

	/**
	 * Each deadlock becomes the sorted names of its blocker and its first blocked thread, written
	 * as a string, and the list of those strings is sorted.
	 */
	static List<String> deadlockPairs(AnalysisResult result) {
		return result.getDeadLocks().stream().map(d -> names(Arrays.asList(d.getBlocker(), d.getBlockeds().get(0))).toString())
				.sorted().collect(Collectors.toList());
	}

	/**
	 * The map is keyed by Lock, so a new Lock built from the id string is used as the lookup key.
	 */
	static BlockerBlocked blockedOn(AnalysisResult result, String lockId) {
		return result.getBlockedThreadsMap().get(new Lock(lockId));
	}

	/**
	 * Sums the thread counts of every group whose type matches, so 0 means no such group.
	 */
	static int count(List<SameTypeThreads> groups, String type) {
		return groups.stream().filter(g -> g.getType().equals(type)).mapToInt(g -> g.getThreads().size()).sum();
	}

	@Test
	void deadlocksAndBlockedThreadsOfAHotspotDump() throws Exception {
		ThreadDump dump = dump("hotspot-jstack.txt");
		// The second argument is null, so the analysis runs without top data.
		AnalysisResult result = new ThreadDumpAnalysisOrchestrator().orchestrate(dump, null);

		assertEquals(Arrays.asList("[jlock-1, jlock-2]", "[worker-A, worker-B]"), deadlockPairs(result),
				"monitor and ReentrantLock deadlocks");
		assertTrue(dump.isDeadlock());
		BlockerBlocked onA = blockedOn(result, "0x00000000ffd199e0");
		assertEquals("worker-A", onA.getBlocker().getName());
		assertEquals(Arrays.asList("blocked-on-A", "worker-B"), names(onA.getBlockeds()));
		assertEquals("jlock-1", blockedOn(result, "0x00000000ffd19b58").getBlocker().getName(), "held as ownable synchronizer");

		// There are 3 BLOCKED, 4 WAITING and 3 RUNNABLE threads, 10 in all, which matches the 2
		// daemon and 8 non-daemon threads counted below.
		assertEquals(3, count(result.getThreadStates(), "BLOCKED"));
		assertEquals(4, count(result.getThreadStates(), "WAITING"));
		assertEquals(3, count(result.getThreadStates(), "RUNNABLE"));
		// Every single-dump pattern is applied, in the same order as Pattern lists them.
		assertEquals(Pattern.getAllPatterns(Pattern.Type.SINGLE_DUMP), result.getAllAppliedPatterns());
		// Removing an applied pattern is only exercised here, and nothing is checked afterwards.
		result.removePattern(result.getAllAppliedPatterns().get(0));
		assertEquals("hotspot-jstack.txt", result.getOriginalFileName());
	}

	@Test
	void jsonThreadMXBeanAndJavacoreDumpsShowTheirDeadlockAndBlockedThread() throws Exception {
		AnalysisResult json = new ThreadDumpAnalysisOrchestrator().orchestrate(dump("json-dump.json"), null);
		assertEquals(Arrays.asList("[worker-1, worker-2]"), deadlockPairs(json));
		assertEquals(Arrays.asList("teller", "worker-1"), names(blockedOn(json, "2002").getBlockeds()));

		AnalysisResult mxBean = new ThreadDumpAnalysisOrchestrator().orchestrate(dump("threadmxbean.txt"), null);
		assertEquals(Arrays.asList("[worker-A, worker-B]"), deadlockPairs(mxBean));

		AnalysisResult javacore = new ThreadDumpAnalysisOrchestrator().orchestrate(dump("javacore.txt"), null);
		assertEquals(Arrays.asList("[worker-1, worker-2]"), deadlockPairs(javacore));
		BlockerBlocked onLock = blockedOn(javacore, "0x00000000FFF2A5C0");
		assertEquals("worker-1", onLock.getBlocker().getName());
		assertEquals(Arrays.asList("client", "worker-2"), names(onLock.getBlockeds()));
	}

	@Test
	void groupsDaemonsClassesAndNoStateLeftFromAnEarlierDump() throws Exception {
		ThreadDump dump = dump("hotspot-jstack.txt");
		ThreadDumpAnalysisOrchestrator orchestrator = new ThreadDumpAnalysisOrchestrator();
		// The same orchestrator analyses the dump twice. Equal results show that nothing from the
		// first run is carried into the second.
		AnalysisResult first = orchestrator.orchestrate(dump, null);
		AnalysisResult second = orchestrator.orchestrate(dump, null);

		SameTypeThreads jlocks = first.getThreadGroups().get(0);
		assertEquals("jlock", jlocks.getType());
		assertEquals(2, jlocks.getThreads().size());
		assertEquals(2, count(jlocks.getThreadStates(), "WAITING"));
		// groupName cuts off a trailing "#number" or "-number", so pool threads of one pool share
		// a group.
		assertEquals("GC Thread", ThreadDumpAnalysisOrchestrator.groupName("GC Thread#0"));
		assertEquals("pool-1-thread", ThreadDumpAnalysisOrchestrator.groupName("pool-1-thread-12"));

		assertEquals(2, count(first.getThreadsDaemonStatus(), ThreadDumpAnalysisOrchestrator.DAEMON));
		assertEquals(8, count(first.getThreadsDaemonStatus(), ThreadDumpAnalysisOrchestrator.NON_DAEMON));
		assertNotNull(first.getCallTreeBottomUp());

		assertEquals(first.getRealRunnableJVMThreads().size(), second.getRealRunnableJVMThreads().size(),
				"fresh analyzers for every dump");
		assertEquals(first.getMostUsedMethod().get("java.lang.Thread.run").size(),
				second.getMostUsedMethod().get("java.lang.Thread.run").size());
	}

	@Test
	void repeatingStackTracesIgnoreLockAddresses() {
		ThreadDump dump = new ThreadDump();
		// The two stacks differ only in the address of the locked object, and they must still
		// count as one repeated stack.
		dump.addThread(thread("pool-1-thread-1", "at A.a(A.java:1)", "- locked <0x0001> (a java.lang.Object)", "at B.b(B.java:2)"));
		dump.addThread(thread("pool-1-thread-2", "at A.a(A.java:1)", "- locked <0x0002> (a java.lang.Object)", "at B.b(B.java:2)"));

		List<RepeatingStackTraceThreads> repeating = new ThreadDumpAnalysisOrchestrator().orchestrate(dump, null).getSameStackTraceObjects();

		assertEquals(1, repeating.size());
		assertEquals(Arrays.asList("pool-1-thread-1", "pool-1-thread-2"), names(repeating.get(0).getThreads()));
	}

	@Test
	void embedCPUMemJoinsTopRowsToThreadsByNativeId() throws Exception {
		ThreadDump dump = dump("hotspot-jstack.txt");
		TaskTableRow row = new TaskTableRow(27263); // 0x6a7f, the main thread
		row.setCpu(55.5f);
		row.setMemory(1.5f);
		Map<Long, TaskTableRow> table = new HashMap<Long, TaskTableRow>();
		table.put(27263L, row);
		TopAnalysisResult top = new TopAnalysisResult();
		top.setTable(table);

		// Top rows are matched to threads by native id. Only the main thread has a row, so only it
		// gets CPU and memory values.
		ThreadDumpAnalysisOrchestrator.embedCPUMem(Arrays.asList(dump), top);

		FThread main = dump.getThreads().get(0);
		assertEquals("main", main.getName());
		assertEquals(55.5f, main.getAvgCPU());
		assertEquals(1.5f, main.getAvgMemory());
		assertTrue(dump.isTopStatsPresent());
		// A thread with no top row keeps a null CPU value, not 0.
		assertNull(dump.getThreads().get(1).getAvgCPU());
	}

	/**
	 * Builds a RUNNABLE thread whose id is its name, so the two hand-made threads stay distinct.
	 */
	private static FThread thread(String name, String... stackLines) {
		FThread thread = new FThread();
		thread.setName(name);
		thread.setThreadId(name);
		thread.setState(ThreadState.RUNNABLE);
		for (String stackLine : stackLines) {
			thread.addStackTraceLine(stackLine);
		}
		return thread;
	}
}
