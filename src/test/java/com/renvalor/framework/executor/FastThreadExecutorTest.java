/*
 * Runs three SleepJobs through a FastThreadExecutor. It checks that executeJobs returns results in
 * the order the jobs were submitted, not the order they finish in. It also checks that a job's
 * exception is rethrown by that job's own JobResult when getResult is called.
 */
package com.renvalor.framework.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class FastThreadExecutorTest {

	private static class SleepJob extends Job {
		private final long sleepMs;
		private final Object result;

		SleepJob(long sleepMs, Object result) {
			this.sleepMs = sleepMs;
			this.result = result;
		}

		@Override
		public Object doWork() throws Exception {
			Thread.sleep(sleepMs);
			// A result that is an Exception is thrown instead of returned, so one job class models
			// both success and failure.
			if (result instanceof Exception) {
				throw (Exception) result;
			}
			return result;
		}
	}

	@Test
	void resultsComeInJobOrderAndFailuresStayWithTheirJob() throws Exception {
		FastThreadExecutor executor = new FastThreadExecutor("test", 2, 4, 10);
		IllegalStateException failure = new IllegalStateException("bad chunk");
		// The first job sleeps longest, 100 ms against 0 and 10, so it likely finishes last;
		// results gathered by completion would not put "a" at index 0.
		List<SleepJob> jobs = List.of(new SleepJob(100, "a"), new SleepJob(0, failure), new SleepJob(10, "c"));

		List<JobResult> results = executor.executeJobs(jobs, 5000);

		assertEquals("a", results.get(0).getResult());
		assertSame(failure, assertThrows(IllegalStateException.class, () -> results.get(1).getResult()));
		assertEquals("c", results.get(2).getResult());
	}
}
