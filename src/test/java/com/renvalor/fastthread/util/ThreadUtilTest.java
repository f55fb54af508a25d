/*
 * Builds bare FThread objects from a name, a state and stack lines, and checks ThreadUtil's
 * classifiers. They decide which RUNNABLE threads are in fact waiting in native I/O, which threads
 * are JVM-internal, which method names count as read0 calls, and whether a list holds an RMI
 * thread.
 */
package com.renvalor.fastthread.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ThreadUtilTest {

	/**
	 * The varargs may be empty, which gives a thread with no stack lines, like GC Thread#0 below.
	 */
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
	void runnableThreadsThatWaitForIOAndJVMThreads() {
		FThread socketReader = thread("reader", ThreadState.RUNNABLE, "at java.net.SocketInputStream.socketRead0(Native Method)");
		FThread epoll = thread("selector", ThreadState.RUNNABLE, "at sun.nio.ch.EPoll.wait(java.base@17/Native Method)");
		FThread busy = thread("busy", ThreadState.RUNNABLE, "at com.example.Consumer.accept(Consumer.java:5)");
		// A socket read and an epoll wait are native waits, so RUNNABLE there is misleading; an
		// application frame is not.
		assertTrue(ThreadUtil.isMisleadingRunnableThread(socketReader));
		assertTrue(ThreadUtil.isMisleadingRunnableThread(epoll));
		assertFalse(ThreadUtil.isMisleadingRunnableThread(busy));

		assertTrue(ThreadUtil.isJVMThread(thread("GC Thread#0", ThreadState.RUNNABLE)));
		// A lone state line counts as no frames, so even the unfamiliar name "no-frames" is taken
		// as a JVM thread, while busy has an application frame.
		assertTrue(ThreadUtil.isJVMThread(thread("C2 CompilerThread0", ThreadState.RUNNABLE, "java.lang.Thread.State: RUNNABLE")));
		assertTrue(ThreadUtil.isJVMThread(thread("no-frames", ThreadState.RUNNABLE, "java.lang.Thread.State: RUNNABLE")));
		assertFalse(ThreadUtil.isJVMThread(busy));

		assertTrue(ThreadUtil.isRead0Thread("java.net.SocketInputStream.socketRead0"));
		assertTrue(ThreadUtil.isRead0Thread("sun.nio.ch.SocketDispatcher.read0"));
		assertFalse(ThreadUtil.isRead0Thread("java.io.Reader.read"));
		// One RMI connection thread anywhere in the list is enough for true.
		assertTrue(ThreadUtil.isRMIThread(Arrays.asList(busy, thread("RMI TCP Connection(2)-10.0.0.1", ThreadState.RUNNABLE))));
		assertFalse(ThreadUtil.isRMIThread(Arrays.asList(busy)));
	}
}
