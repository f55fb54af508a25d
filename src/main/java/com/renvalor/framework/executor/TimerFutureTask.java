/*
 * Wraps a Job as a FutureTask for FastThreadExecutor and turns waiting on it, up to a deadline,
 * into a JobResult in every case.
 */
package com.renvalor.framework.executor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A submitted Job. It remembers when it was submitted, and waits for its result only up to a
 * deadline: past it the job is cancelled (its thread interrupted).
 */
public class TimerFutureTask extends FutureTask<JobResult> {

	private final Job job;

	private final long submitTime = System.currentTimeMillis();

	public TimerFutureTask(Job job) {
		super(job);
		this.job = job;
	}

	/**
	 * Waits for the job until deadlineNanos (a System.nanoTime() value). Never throws: a time-out,
	 * a cancellation, an interruption or an Error in the job is returned as a failed JobResult.
	 */
	JobResult awaitResult(long deadlineNanos) {
		try {
			// Clamped to zero, so a passed deadline checks once without waiting and an unfinished
			// job then times out.
			return get(Math.max(0, deadlineNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
		} catch (TimeoutException e) {
			// Interrupts the job's thread so it can stop; a later get on this task throws
			// CancellationException.
			cancel(true);
			return new JobResult(null, new TimeoutException(job + " timed out after "
					+ (System.currentTimeMillis() - submitTime) + " ms"));
		} catch (ExecutionException e) {
			// Job.call catches Exception itself, so the cause here is usually an Error; a cause
			// that is not an Exception is carried as the ExecutionException.
			Throwable cause = e.getCause();
			return new JobResult(null, cause instanceof Exception ? (Exception) cause : e);
		} catch (CancellationException e) {
			return new JobResult(null, e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the waiting caller, and cancels the job since nobody
			// will wait for it.
			Thread.currentThread().interrupt();
			cancel(true);
			return new JobResult(null, e);
		}
	}
}
