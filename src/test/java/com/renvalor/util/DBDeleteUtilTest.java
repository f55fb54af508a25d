/*
 * Checks canDelete against the thread's TContext, with and without the TEST flag.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Emptying whole tables is refused (by throwing, since the DAOs ignore the result) outside tests.
 */
class DBDeleteUtilTest {

	@AfterEach
	void clear() {
		// Cleared so the TEST flag does not stay set for later tests on this thread.
		TContext.getTContext().clear();
	}

	@Test
	void refusesOutsideTestsAndAllowsInTests() {
		// With no TEST flag the call throws instead of returning false.
		assertThrows(IllegalStateException.class, DBDeleteUtil::canDelete);

		TContext.getTContext().put(TContext.TEST, Boolean.TRUE);
		assertTrue(DBDeleteUtil.canDelete());
	}
}
