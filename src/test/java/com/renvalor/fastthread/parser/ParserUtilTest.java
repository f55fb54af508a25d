package com.renvalor.fastthread.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParserUtilTest {

	@Test
	void ploughCutsBetweenMarkersAndGivesNullWhenOneIsMissing() {
		assertEquals("b", ParserUtil.plough("a (b) c", "(", 1, ")"));
		assertNull(ParserUtil.plough("a (b c", "(", 1, ")"));
		assertNull(ParserUtil.plough("a b) c", "(", 1, ")"));
		assertNull(ParserUtil.plough(null, "(", 1, ")"));
		assertEquals(" 0.11, 0.19", ParserUtil.plough("top load average: 0.11, 0.19", "average:", 8));
		assertEquals("c", ParserUtil.plough("(a) (b) (c)", 6, "(", 1, ")"));
		assertEquals("12", ParserUtil.ploughFromStart("12%", "%"));
		assertNull(ParserUtil.ploughFromStart("12", "%"));
		assertEquals("a.b", ParserUtil.ploughBeforeLastIndex("a.b.json", ".json", 5));
		assertEquals("c", ParserUtil.ploughFromLast("a/b/c", "/", 1));
		assertEquals("100M ", ParserUtil.ploughFromLast("16G used (3G wired), 100M unused.", "), ", 3, "unused"));
	}

	@Test
	void readValueMatchesWholeKeysOnly() {
		String line = "\"main\" #1 prio=5 os_prio=0 cpu=23.76ms tid=0x00007f53d0017f10 nid=0x6a7f runnable";
		assertEquals("5", ParserUtil.readValue(line, "prio"));
		assertEquals("0", ParserUtil.readValue(line, "os_prio"));
		assertEquals("0x6a7f", ParserUtil.readValue(line, "nid"));
		assertNull(ParserUtil.readValue("\"VM Thread\" os_prio=0 tid=0x1", "prio"));
		assertNull(ParserUtil.readValue("\"prio=7 worker\" os_prio=0", "prio"));
	}

	@Test
	void nameAndDaemonComeFromTheHeaderNotFromInsideTheName() {
		assertEquals("Finalizer", ParserUtil.parseThreadName("\"Finalizer\" #3 daemon prio=8 tid=0x1 nid=0x2 in Object.wait()"));
		assertNull(ParserUtil.parseThreadName("\"unterminated #3"));
		assertTrue(ParserUtil.parseIsDaemon("\"Finalizer\" #3 daemon prio=8"));
		assertFalse(ParserUtil.parseIsDaemon("\"my daemon pool\" #14 prio=5"));
		assertTrue(ParserUtil.parseIsDaemon("\"Main Thread\" id=1 idx=0x4 tid=16384 prio=5 alive, sleeping, native_waiting, daemon"));
	}

	@Test
	void waitingLocksOfEveryFormat() {
		assertWaitingLock("- waiting to lock <0x00000000ffd199f0> (a java.lang.Object)", "0x00000000ffd199f0", "java.lang.Object");
		assertWaitingLock("- parking to wait for  <0x00000000ffd19b88> (a java.util.concurrent.locks.ReentrantLock$NonfairSync)",
				"0x00000000ffd19b88", "java.util.concurrent.locks.ReentrantLock$NonfairSync");
		assertWaitingLock("- waiting on <0x00000000ffd31da8> (a java.lang.Object)", "0x00000000ffd31da8", "java.lang.Object");
		assertWaitingLock("\"Thread-1\" Id=13 BLOCKED on java.lang.Object@4e25154f owned by \"Thread-0\" Id=12", "4e25154f", "java.lang.Object");
		assertWaitingLock("3XMTHREADBLOCK     Blocked on: java/lang/Object@0x00000000FFF2A5D0 Owned by: \"worker-2\"",
				"0x00000000FFF2A5D0", "java/lang/Object");
		assertWaitingLock("3XMTHREADBLOCK WAITING, since 2017-06-05 18:22:11 (in object 0x00FD3D38, a java/lang/Class)",
				"0x00FD3D38", "java/lang/Class");

		FThread thread = new FThread();
		assertFalse(ParserUtil.parseWaitingLock("\"Reference Handler\" #2 daemon prio=10 tid=0x1 nid=0x2 waiting on condition  [0x0]", thread));
		assertFalse(ParserUtil.parseWaitingLock("at java.lang.Object.wait(Native Method)", thread));
		assertNull(thread.getWaitingLocks());
	}

	@Test
	void heldLocksOfEveryFormatAreAddedOnce() {
		FThread thread = new FThread();
		assertTrue(ParserUtil.parseHeldLock("- locked <0x00000000ffd199e0> (a java.lang.Object)", thread));
		assertTrue(ParserUtil.parseHeldLock("- locked <0x00000000ffd199e0> (a java.lang.Object)", thread));
		assertTrue(ParserUtil.parseHeldLock("- <0x00000000ffd19b58> (a java.util.concurrent.locks.ReentrantLock$NonfairSync)", thread));
		assertTrue(ParserUtil.parseHeldLock("-  locked java.lang.Object@70dea4e", thread));
		assertTrue(ParserUtil.parseHeldLock("- java.util.concurrent.locks.ReentrantLock$NonfairSync@6d06d69c", thread));
		assertTrue(ParserUtil.parseHeldLock("5XESTACKTRACE   (entered lock: java/lang/Object@0x00000000FFF2A5C0, entry count: 1)", thread));
		assertFalse(ParserUtil.parseHeldLock("- waiting to lock <0x1> (a java.lang.Object)", thread));
		assertFalse(ParserUtil.parseHeldLock("- None", thread));
		assertEquals(Arrays.asList("0x00000000ffd199e0", "0x00000000ffd19b58", "70dea4e", "6d06d69c", "0x00000000FFF2A5C0"),
				ids(thread.getHeldLocks()));
	}

	@Test
	void parseStacktraceTakesTheThreadsLinesStateAndLocksAndStopsAtTheNextThread() {
		List<String> lines = Arrays.asList(
				"   java.lang.Thread.State: WAITING (parking)",
				"\tat jdk.internal.misc.Unsafe.park(java.base@17.0.15/Native Method)",
				"\t- parking to wait for  <0x00000000ffd19b88> (a java.util.concurrent.locks.ReentrantLock$NonfairSync)",
				"\tat Deadlock.lambda$main$3(Deadlock.java:9)",
				"",
				"   Locked ownable synchronizers:",
				"\t- <0x00000000ffd19b58> (a java.util.concurrent.locks.ReentrantLock$NonfairSync)",
				"",
				"\"jlock-2\" #17 prio=5 os_prio=0 cpu=0.22ms elapsed=2.22s tid=0x1 nid=0x6a95 waiting on condition  [0x0]");
		PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
		FThread thread = new FThread();
		thread.setState(ThreadState.UNABLE_DETERMINE);

		ParserUtil.parseStacktrace(iterator, thread, new ThreadLineParser4());

		assertEquals(ThreadState.WAITING, thread.getState());
		assertEquals(6, thread.getStackTrace().size());
		assertEquals("at jdk.internal.misc.Unsafe.park(java.base@17.0.15/Native Method)", thread.getStackTrace().getStackLines().get(1));
		assertEquals(Arrays.asList("0x00000000ffd19b88"), ids(thread.getWaitingLocks()));
		assertEquals(Arrays.asList("0x00000000ffd19b58"), ids(thread.getHeldLocks()));
		assertTrue(iterator.peek().startsWith("\"jlock-2\""), "the next thread's first line is left for its parser");
	}

	@Test
	void parseStacktraceLeavesHeapTopAndNextDumpSectionsAlone() {
		for (String section : new String[] { "Heap", "top - 20:07:07 up 5 days,  1:25,  8 users,  load average: 0.11, 0.19, 0.18",
				"Full thread dump OpenJDK 64-Bit Server VM (17.0.15+6 mixed mode, sharing):", "2026-12-14 23:27:40" }) {
			PeekingIterator<String> iterator = Iterators.peekingIterator(Arrays.asList("\tat A.b(A.java:1)", section).iterator());
			FThread thread = new FThread();
			ParserUtil.parseStacktrace(iterator, thread, new ThreadLineParser4());
			assertEquals(1, thread.getStackTrace().size(), section);
			assertEquals(section, iterator.peek());
		}
	}

	@Test
	void lockLineHelpers() {
		assertEquals("- locked  (a java.lang.Object)", ParserUtil.removeLock("- locked <0x00000000ffd199e0> (a java.lang.Object)"));
		assertEquals("-  locked java.lang.Object", ParserUtil.removeLock("-  locked java.lang.Object@70dea4e"));
		assertEquals("at java.base@17.0.15/A.b(A.java:1)", ParserUtil.removeLock("at java.base@17.0.15/A.b(A.java:1)"));
		assertTrue(ParserUtil.isLockPresent("\t- waiting to lock <0x1> (a java.lang.Object)"));
		assertFalse(ParserUtil.isLockPresent("at java.lang.Object.wait(Native Method)"));
		assertFalse(ParserUtil.isLockPresent("- None"));
		assertEquals("java.util.HashMap", ParserUtil.getLockObjectName("- locked <0x1> (a java.util.HashMap)"));
		assertNull(ParserUtil.getLockObjectName("at com.example.Foo.finalize(Foo.java:10)"));
		assertEquals(3, ParserUtil.stateIndex("   java.lang.Thread.State: RUNNABLE"));
		assertEquals(-1, ParserUtil.stateIndex("at A.b(A.java:1)"));
		assertEquals("java.lang.Object.wait(Native Method)", ParserUtil.removeAt("\tat java.lang.Object.wait(Native Method)"));
	}

	private static void assertWaitingLock(String line, String id, String className) {
		FThread thread = new FThread();
		assertTrue(ParserUtil.parseWaitingLock(line, thread), line);
		assertTrue(ParserUtil.parseWaitingLock(line, thread), line);
		assertEquals(1, thread.getWaitingLocks().size(), "a lock named twice is kept once");
		assertEquals(id, thread.getWaitingLocks().get(0).getLockId());
		assertEquals(className, thread.getWaitingLocks().get(0).getLockDetails());
	}

	private static List<String> ids(List<Lock> locks) {
		return locks.stream().map(Lock::getLockId).collect(java.util.stream.Collectors.toList());
	}
}
