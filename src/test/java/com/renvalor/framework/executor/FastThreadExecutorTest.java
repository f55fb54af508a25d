package com.renvalor.framework.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class FastThreadExecutorTest {

	private static class SleepJob extends Job {
		private final long sleepMs;
		private final Object result;
		final CountDownLatch interrupted = new CountDownLatch(1);

		SleepJob(long sleepMs, Object result) {
			this.sleepMs = sleepMs;
			this.result = result;
		}

		@Override
		public Object doWork() throws Exception {
			try {
				Thread.sleep(sleepMs);
			} catch (InterruptedException e) {
				interrupted.countDown();
				throw e;
			}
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
		List<SleepJob> jobs = List.of(new SleepJob(100, "a"), new SleepJob(0, failure), new SleepJob(10, "c"));

		List<JobResult> results = executor.executeJobs(jobs, 5000);

		assertEquals("a", results.get(0).getResult());
		assertSame(failure, assertThrows(IllegalStateException.class, () -> results.get(1).getResult()));
		assertEquals("c", results.get(2).getResult());
	}

	@Test
	void jobPastTheTimeoutIsCancelledAndReportsTimeout() throws Exception {
		FastThreadExecutor executor = new FastThreadExecutor("test", 1, 1, 10);
		SleepJob job = new SleepJob(10_000, "late");

		JobResult result = executor.getResult(executor.dropJobToExecutor(job), 200);

		assertThrows(TimeoutException.class, result::getResult);
		assertTrue(job.interrupted.await(2, TimeUnit.SECONDS), "the timed-out job was not interrupted");
	}

	@Test
	void oneDeadlineCoversTheWholeBatch() throws Exception {
		FastThreadExecutor executor = new FastThreadExecutor("test", 2, 2, 10);
		List<TimerFutureTask> tasks = executor.dropJobsToExecutor(List.of(new SleepJob(300, "first"), new SleepJob(800, "second")));

		List<JobResult> results = executor.getResults(tasks, 500);

		assertEquals("first", results.get(0).getResult());
		assertThrows(TimeoutException.class, () -> results.get(1).getResult());
	}

	@Test
	void fullPoolAndQueueRunTheJobOnTheCaller() throws Exception {
		FastThreadExecutor executor = new FastThreadExecutor("test", 1, 1, 1);
		List<SleepJob> jobs = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			jobs.add(new SleepJob(100, i));
		}

		List<JobResult> results = executor.executeJobs(jobs, 5000);

		for (int i = 0; i < 5; i++) {
			assertEquals(i, results.get(i).getResult());
		}
	}
}
