/*
 * Checks that ThreadState.fromString takes the state from the text after the quoted thread name,
 * so words such as "New" or "blocked" inside a name are ignored, while bare state names and
 * one-letter codes still map.
 */
package com.renvalor.fastthread.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ThreadStateTest {

	@Test
	void theQuotedThreadNameDoesNotDecideTheState() {
		assertEquals(ThreadState.RUNNABLE, ThreadState.fromString("\"NewIO-renewer\" #12 daemon prio=5 tid=0x1 nid=0x2 runnable  [0x0]"));
		assertEquals(ThreadState.WAITING, ThreadState.fromString("\"blocked-queue\" #13 prio=5 tid=0x1 nid=0x2 waiting on condition"));
		// with no state after the name, the whole line is read, as before
		assertEquals(ThreadState.WAITING, ThreadState.fromString("\"Finalizer daemon System Thread id=3 (WAITING)\""));
		assertEquals(ThreadState.NEW, ThreadState.fromString("NEW"));
		assertEquals(ThreadState.BLOCKED, ThreadState.fromString("B"));
	}
}
