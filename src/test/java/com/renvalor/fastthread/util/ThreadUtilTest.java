package com.renvalor.fastthread.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.CodecUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ThreadUtilTest {

	private static FThread thread(String name, ThreadState state, String... stackLines) {
		FThread thread = new FThread();
		thread.setName(name);
		thread.setState(state);
		for (String stackLine : stackLines) {
			thread.addStackTraceLine(stackLine);
		}
		return thread;
	}

	@Test
	void findThreadMatchesEveryIdFormTheCallersPass() {
		FThread worker = thread("worker", ThreadState.BLOCKED);
		worker.setThreadId("0x0000000000279A00");
		worker.setNativeId("0x1a30");
		FThread other = thread("other", ThreadState.RUNNABLE);
		other.setThreadId("7");
		ThreadDump dump = new ThreadDump();
		dump.addThreads(Arrays.asList(other, worker));

		assertSame(worker, ThreadUtil.findThread(dump, "0x1a30"), "unique id (native id)");
		assertSame(worker, ThreadUtil.findThread(dump, "0x0000000000279A00"), "thread id");
		assertSame(worker, ThreadUtil.findThread(dump, "6704"), "native id in decimal");
		assertSame(worker, ThreadUtil.findThread(dump, "J9VMThread:0x0000000000279A00"), "javacore LOCKS section id");
		assertSame(worker, ThreadUtil.findThread(dump, CodecUtil.base64Encode("0x1a30")), "report link id");
		assertSame(other, ThreadUtil.findThread(dump, "7"));
		assertNull(ThreadUtil.findThread(dump, "0x9999"));
		assertNull(ThreadUtil.findThread(null, "7"));
	}

	@Test
	void aThreadIsValidWithANameOrAnId() {
		FThread thread = new FThread();
		assertFalse(ThreadUtil.isThreadValid(thread), "the default name is not a name");
		thread.setName(null);
		thread.setThreadId("5");
		assertTrue(ThreadUtil.isThreadValid(thread));
		assertFalse(ThreadUtil.isThreadValid(null));
	}

	@Test
	void blockedThreadsIncludeThreadsWaitingForALockInOtherStates() {
		FThread blocked = thread("blocked", ThreadState.BLOCKED);
		FThread parked = thread("parked", ThreadState.WAITING);
		parked.addWaitingLock(new Lock("0x1", "java.util.concurrent.locks.ReentrantLock$NonfairSync"));
		FThread idle = thread("idle", ThreadState.WAITING);
		FThread running = thread("running", ThreadState.RUNNABLE);
		List<SameTypeThreads> states = Arrays.asList(new SameTypeThreads("BLOCKED", Arrays.asList(blocked), 1),
				new SameTypeThreads("WAITING", Arrays.asList(parked, idle), 2),
				new SameTypeThreads("RUNNABLE", Arrays.asList(running), 3));

		assertEquals(Arrays.asList(blocked, parked), ThreadUtil.getAllBlockedThreads(states));
		assertEquals(Arrays.asList(blocked), ThreadUtil.getBlockedThreads(states));
		assertEquals(Arrays.asList(parked, idle), ThreadUtil.getWaitingThreads(states));
		assertEquals(Arrays.asList(running), ThreadUtil.getRunnableThreads(states));
		assertNull(ThreadUtil.getTimedWaitingThreads(states));
	}

	@Test
	void methodAndClassNamesComeFromFrameLinesOnly() {
		FThread thread = thread("main", ThreadState.WAITING, "java.lang.Thread.State: WAITING (on object monitor)",
				"at java.lang.Object.wait(java.base@17.0.15/Native Method)", "- waiting on <0x1> (a java.lang.Object)",
				"at com.example.Main.main(Main.java:12)");

		assertEquals("java.lang.Object.wait", ThreadUtil.getCurrentMethodName(thread));
		assertEquals("java.lang.Object.wait(java.base@17.0.15/Native Method)", ThreadUtil.getUICurrentMethodName(thread));
		assertEquals("com.example.Main.main", ThreadUtil.getMethodName("\tat com.example.Main.main(Main.java:12)", false));
		assertEquals("java.lang.Object.wait", ThreadUtil.getMethodName("- java.lang.Object.wait(long) @bci=0 (Interpreted frame)", true));
		assertEquals("- locked <0x1> (a java.lang.Object)", ThreadUtil.getMethodName("- locked <0x1> (a java.lang.Object)", false));
		assertEquals("java.lang.IllegalStateException",
				ThreadUtil.getClassName("at java.lang.IllegalStateException.<init>(IllegalStateException.java:55)"));
		assertNull(ThreadUtil.getClassName("java.lang.Thread.State: RUNNABLE"));
		assertNull(ThreadUtil.getClassName("-  waiting on java.lang.ref.ReferenceQueue$Lock@2f0e140b"));
		assertEquals("java.lang.Object.wait", ThreadUtil.getMethodName("at java.base@17.0.15/java.lang.Object.wait(Native Method)", false));
		assertEquals("java/lang/Object.wait", ThreadUtil.getMethodName("at java/lang/Object.wait(Native Method)", false));
		assertEquals("java.util", ThreadUtil.getPackageName("java.util.HashMap"));
		assertNull(ThreadUtil.getCurrentMethodName(thread("VM Thread", ThreadState.RUNNABLE)));
	}

	@Test
	void runnableThreadsThatWaitForIOAndJVMThreads() {
		FThread socketReader = thread("reader", ThreadState.RUNNABLE, "at java.net.SocketInputStream.socketRead0(Native Method)");
		FThread epoll = thread("selector", ThreadState.RUNNABLE, "at sun.nio.ch.EPoll.wait(java.base@17/Native Method)");
		FThread busy = thread("busy", ThreadState.RUNNABLE, "at com.example.Consumer.accept(Consumer.java:5)");
		assertTrue(ThreadUtil.isMisleadingRunnableThread(socketReader));
		assertTrue(ThreadUtil.isMisleadingRunnableThread(epoll));
		assertFalse(ThreadUtil.isMisleadingRunnableThread(busy));

		assertTrue(ThreadUtil.isJVMThread(thread("GC Thread#0", ThreadState.RUNNABLE)));
		assertTrue(ThreadUtil.isJVMThread(thread("C2 CompilerThread0", ThreadState.RUNNABLE, "java.lang.Thread.State: RUNNABLE")));
		assertTrue(ThreadUtil.isJVMThread(thread("no-frames", ThreadState.RUNNABLE, "java.lang.Thread.State: RUNNABLE")));
		assertFalse(ThreadUtil.isJVMThread(busy));

		assertTrue(ThreadUtil.isRead0Thread("java.net.SocketInputStream.socketRead0"));
		assertTrue(ThreadUtil.isRead0Thread("sun.nio.ch.SocketDispatcher.read0"));
		assertFalse(ThreadUtil.isRead0Thread("java.io.Reader.read"));
		assertTrue(ThreadUtil.isRMIThread(Arrays.asList(busy, thread("RMI TCP Connection(2)-10.0.0.1", ThreadState.RUNNABLE))));
		assertFalse(ThreadUtil.isRMIThread(Arrays.asList(busy)));
	}

	@Test
	void treeHelpers() {
		FThread finalizer = thread("Finalizer", ThreadState.BLOCKED);
		Node<FThread> blockingFinalizer = new Node<FThread>(thread("holder", ThreadState.RUNNABLE));
		Node<FThread> blocked = new Node<FThread>(thread("blocked", ThreadState.BLOCKED));
		blocked.addChildNode(new Node<FThread>(finalizer));
		blockingFinalizer.addChildNode(blocked);
		Node<FThread> otherTree = new Node<FThread>(finalizer);
		otherTree.addChildNode(new Node<FThread>(thread("x", ThreadState.BLOCKED)));

		assertEquals(Integer.valueOf(3), ThreadUtil.nodeCount(blockingFinalizer).el0);
		assertEquals(Integer.valueOf(3), ThreadUtil.nodeCount(blockingFinalizer).el1);
		assertEquals(Arrays.asList(blockingFinalizer),
				ThreadUtil.getBlockedThreadRootNodes(Arrays.asList(blockingFinalizer, otherTree), finalizer),
				"a tree whose root is the finalizer does not block it");
	}
}
