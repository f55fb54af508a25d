/*
 * Feeds sample dumps of each format through ThreadDumpParserOrchestrator.parse, which takes a
 * file's lines and name and returns a ThreadDumps holding one ThreadDump per dump it finds.
 * Helpers read resources under /fastthread/, find a thread by exact name and reduce lock lists to
 * their ids. The checks cover state, ids, daemon flag, lock binding and stack lines per format,
 * plus multi-dump naming and timing, and the order in which parsers are tried.
 */
package com.renvalor.fastthread.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.entity.ThreadState;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * One dump of each format family, parsed as the program parses it.
 */
class ThreadDumpParserOrchestratorTest {

	static List<String> read(String name) throws Exception {
		// getResource returns null for a missing resource, so a wrong name fails with
		// NullPointerException before any parsing.
		return Files.readAllLines(Paths.get(ThreadDumpParserOrchestratorTest.class.getResource("/fastthread/" + name).toURI()));
	}

	static ThreadDumps parse(String name) throws Exception {
		return new ThreadDumpParserOrchestrator().parse(read(name), name);
	}

	static FThread thread(ThreadDump dump, String name) {
		// Only the first thread with that exact name is returned. null means absent, so a wrong
		// name shows up as a NullPointerException in the next assertion.
		return dump.getThreads().stream().filter(t -> name.equals(t.getName())).findFirst().orElse(null);
	}

	static List<String> lockIds(List<Lock> locks) {
		// null is passed through so that an assertion can tell a missing lock list apart from an
		// empty one.
		return (locks == null) ? null : locks.stream().map(Lock::getLockId).collect(Collectors.toList());
	}

	@Test
	void hotspotJstackDumpMadeOnThisMachine() throws Exception {
		ThreadDumps dumps = parse("hotspot-jstack.txt");

		assertEquals(1, dumps.size());
		ThreadDump dump = dumps.get(0);
		assertEquals("hotspot-jstack.txt", dump.getFileName());
		assertEquals("2026-12-14 23:17:46", dump.getTimestampPrettyString());
		// the deadlock report after the threads adds no thread
		assertEquals(10, dump.getThreads().size());

		FThread main = thread(dump, "main");
		assertEquals(ThreadState.WAITING, main.getState(), "state from the Thread.State line, not from 'in Object.wait()'");
		assertEquals("5", main.getPriority());
		assertEquals("0x6a7f", main.getNativeId());
		// The nid is converted from hex: 6·4096 + 10·256 + 7·16 + 15 = 27263.
		assertEquals("27263", main.getNativeIdDecimal());
		assertEquals("0x00007f53d81fe000", main.getAddressSpace());
		assertFalse(main.isDaemon());
		assertEquals("java.lang.Object.wait", main.getCurrentMethodName());

		FThread signalDispatcher = thread(dump, "Signal Dispatcher");
		assertEquals(ThreadState.RUNNABLE, signalDispatcher.getState(), "header says 'waiting on condition', Thread.State says RUNNABLE");
		assertTrue(signalDispatcher.isDaemon());
		assertNull(signalDispatcher.getStackTrace(), "no frames: the state line and the synchronizers section are no stack lines");

		FThread workerA = thread(dump, "worker-A");
		assertEquals(ThreadState.BLOCKED, workerA.getState());
		// worker-A waits on one monitor while holding another; each id is the full hex address
		// taken from the lock lines.
		assertEquals(Arrays.asList("0x00000000ffd199f0"), lockIds(workerA.getWaitingLocks()));
		assertEquals(Arrays.asList("0x00000000ffd199e0"), lockIds(workerA.getHeldLocks()));

		FThread jlock1 = thread(dump, "jlock-1");
		assertEquals(ThreadState.WAITING, jlock1.getState());
		assertEquals(Arrays.asList("0x00000000ffd19b88"), lockIds(jlock1.getWaitingLocks()));
		assertEquals(Arrays.asList("0x00000000ffd19b58"), lockIds(jlock1.getHeldLocks()), "the ownable synchronizer after the blank line");
		List<String> jlock1Lines = jlock1.getStackTrace().getStackLines();
		// The count of 10 covers frames and lock lines only, so the state line and the
		// synchronizers lines are kept out and index 9 is the bottom frame.
		assertEquals(10, jlock1Lines.size(), "frames and lock lines only: " + jlock1Lines);
		assertEquals("at java.lang.Thread.run(java.base@17.0.15/Thread.java:840)", jlock1Lines.get(9));

		FThread gcThread = thread(dump, "GC Thread#0");
		assertEquals(ThreadState.RUNNABLE, gcThread.getState());
		// A thread with no frames gets a null stack trace, not an empty one.
		assertNull(gcThread.getStackTrace());
	}

	@Test
	void twoHotspotDumpsInOneFileAreNamedAndTimedApart() throws Exception {
		ThreadDumps dumps = parse("hotspot-two-dumps.txt");

		assertEquals(2, dumps.size());
		// With several dumps in one file, each is named after the file with a -1, -2 suffix in
		// file order; a lone dump keeps the plain name, as in the test above.
		assertEquals("hotspot-two-dumps.txt-1", dumps.get(0).getFileName());
		assertEquals("hotspot-two-dumps.txt-2", dumps.get(1).getFileName());
		// The second header is 2 seconds after the first, so the difference is 2000 ms.
		assertEquals(2000, dumps.get(1).getTimestamp().getTimeInMillis() - dumps.get(0).getTimestamp().getTimeInMillis());
		for (ThreadDump dump : dumps.getThreadDumps()) {
			assertEquals(6, dump.getThreads().size());
			assertEquals(ThreadState.RUNNABLE, thread(dump, "spinner").getState());
			assertEquals(ThreadState.BLOCKED, thread(dump, "waiter").getState());
			assertEquals(ThreadState.TIMED_WAITING, thread(dump, "holder").getState());
		}
	}

	@Test
	void jsonDumpReadsTheLockInfoKey() throws Exception {
		ThreadDump dump = parse("json-dump.json").get(0);

		assertEquals(4, dump.getThreads().size());
		FThread worker1 = thread(dump, "worker-1");
		assertEquals(ThreadState.BLOCKED, worker1.getState());
		assertEquals("21", worker1.getTId());
		// In the JSON form, the "lockInfo" key is read as the lock the thread waits for; held
		// locks come from their own list.
		assertEquals(Arrays.asList("2002"), lockIds(worker1.getWaitingLocks()), "\"lockInfo\" binds to the waiting lock");
		assertEquals(Arrays.asList("1001"), lockIds(worker1.getHeldLocks()));
		// JSON frames are rebuilt into the same "at class.method(file:line)" text that the text
		// dumps use.
		assertEquals("at com.example.Bank.transfer(Bank.java:30)", worker1.getStackTrace().getStackLines().get(0));
		assertTrue(thread(dump, "teller").isDaemon());
		FThread quartz = thread(dump, "QuartzScheduler_MainScheduler");
		assertEquals("at java.lang.Object.wait(Native Method)", quartz.getStackTrace().getStackLines().get(0));
		assertEquals("7", quartz.getPriority());
	}

	@Test
	void jolokiaDump() throws Exception {
		ThreadDump dump = parse("jolokia-dump.json").get(0);

		assertEquals(3, dump.getThreads().size());
		FThread exec = thread(dump, "http-nio-8080-exec-1");
		assertEquals("31", exec.getTId());
		assertEquals(ThreadState.BLOCKED, exec.getState());
		assertEquals(Arrays.asList("5e2de80c"), lockIds(exec.getWaitingLocks()));
		assertEquals("com.example.Cache.put", exec.getCurrentMethodName());
		FThread evictor = thread(dump, "cache-evictor");
		// Held locks keep the order in which the source lists them.
		assertEquals(Arrays.asList("5e2de80c", "1b6d3586"), lockIds(evictor.getHeldLocks()));
		// A thread without an id field gets a null tId, not an empty string.
		assertNull(thread(dump, "no-id-thread").getTId());
	}

	@Test
	void ibmJavacoreJoinsTheLocksSectionToTheThreads() throws Exception {
		ThreadDump dump = parse("javacore.txt").get(0);

		assertEquals(4, dump.getThreads().size());
		Calendar timestamp = dump.getTimestamp();
		assertEquals(2024, timestamp.get(Calendar.YEAR));
		// The header time is read into the Calendar's own fields, so the year and hour match the
		// dump text.
		assertEquals(10, timestamp.get(Calendar.HOUR_OF_DAY));
		FThread worker1 = thread(dump, "worker-1");
		// In javacore.txt the tId is the thread's hex address and the native id is the OS id, both
		// kept exactly as written, including case.
		assertEquals("0x0000000000279A00", worker1.getTId());
		assertEquals("0x1A30", worker1.getNativeId());
		assertEquals(ThreadState.BLOCKED, worker1.getState());
		assertEquals(Arrays.asList("0x00000000FFF2A5D0"), lockIds(worker1.getWaitingLocks()));
		assertEquals(Arrays.asList("0x00000000FFF2A5C0"), lockIds(worker1.getHeldLocks()));
		// Slashes in the class name are kept; these frames are not converted to dotted form.
		assertEquals("at com/example/Bank.transfer(Bank.java:30)", worker1.getStackTrace().getStackLines().get(0));
		// client has no 3XMTHREADBLOCK line: its waiting lock comes from the LOCKS section
		FThread client = thread(dump, "client");
		assertEquals(Arrays.asList("0x00000000FFF2A5C0"), lockIds(client.getWaitingLocks()));
		assertTrue(client.isDaemon());
		assertEquals(ThreadState.WAITING, thread(dump, "main").getState());
	}

	@Test
	void threadMXBeanDumpPrintedByThreadInfo() throws Exception {
		ThreadDump dump = parse("threadmxbean.txt").get(0);

		assertEquals(4, dump.getThreads().size());
		FThread workerA = thread(dump, "worker-A");
		assertEquals(ThreadState.BLOCKED, workerA.getState());
		assertEquals(Arrays.asList("36baf30c"), lockIds(workerA.getWaitingLocks()));
		assertEquals(Arrays.asList("5acf9800"), lockIds(workerA.getHeldLocks()));
		// The "app//" module prefix is stripped from the current method name, as the assertion
		// message notes.
		assertEquals("MX.lambda$main$0", workerA.getCurrentMethodName(), "module prefix 'app//' dropped");
		assertTrue(thread(dump, "Finalizer").isDaemon());
	}

	@Test
	void aThreadNamedWithNewIsNotTakenAsNew() {
		// These lines are built inline in the newer header form with cpu= and elapsed=. The name
		// "NewIO-renewer" holds "New", so the state has to come from the "runnable" text after the
		// name.
		List<String> lines = Arrays.asList(
				"\"NewIO-renewer\" #12 daemon prio=5 os_prio=0 cpu=1.00ms elapsed=2.00s tid=0x00007f0001 nid=0x101 runnable  [0x0]",
				"\tat com.example.Renewer.run(Renewer.java:10)",
				"",
				"\"worker\" #13 prio=5 os_prio=0 cpu=1.00ms elapsed=2.00s tid=0x00007f0002 nid=0x102 waiting on condition  [0x0]",
				"\tat java.lang.Thread.sleep(Native Method)");
		ThreadDump dump = new ThreadDumpParserOrchestrator().parse(lines, "jdk11.txt").get(0);

		assertEquals(2, dump.getThreads().size());
		assertEquals(ThreadState.RUNNABLE, thread(dump, "NewIO-renewer").getState());
		// The tId comes from the tid= field of the header.
		assertEquals("0x00007f0001", thread(dump, "NewIO-renewer").getTId());
	}

	@Test
	void theVoteKeepsTheParsersInListOrder() {
		// The map's key order must equal the parser list class by class, so the map needs an
		// insertion-ordered implementation; a hashed key order would fail this check.
		List<Class<?>> voteOrder = new ArrayList<Class<?>>();
		for (FastThreadParser parser : ParserFactory.buildWinningParsersMap().keySet()) {
			voteOrder.add(parser.getClass());
		}
		List<Class<?>> listOrder = new ArrayList<Class<?>>();
		for (FastThreadParser parser : ParserFactory.buildEntityParsers()) {
			listOrder.add(parser.getClass());
		}
		assertEquals(listOrder, voteOrder);
	}
}
