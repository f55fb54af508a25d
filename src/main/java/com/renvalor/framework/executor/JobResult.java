/*
 * Holds either a Job's result or the exception that ended it, and rethrows that exception when the
 * result is read.
 */
package com.renvalor.framework.executor;

/**
 * The outcome of one Job: its result, or the exception that stopped it (its own, a
 * TimeoutException when it ran out of time, or an interruption).
 */
public class JobResult {

	private final Object result;

	private final Exception exception;

	/**
	 * Package-private, so only classes in this package, Job and TimerFutureTask, build results.
	 */
	JobResult(Object result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	/**
	 * @return the job's result
	 * @throws Exception what stopped the job, when it failed or timed out
	 */
	public Object getResult() throws Exception {
		// A null result with no exception is a success whose value is null.
		if (exception != null) {
			throw exception;
		}
		return result;
	}
}
