/*
 * Base class for work run by FastThreadExecutor: doWork holds the work, and call turns its return
 * value or exception into a JobResult, so the pool never sees a thrown Exception.
 */
package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A unit of work for FastThreadExecutor. Subclasses put the work in doWork; call wraps its
 * result, or the exception it threw, in a JobResult.
 */
public abstract class Job implements Callable<JobResult> {

	/**
	 * Protected so subclasses log through the same logger.
	 */
	protected final static Logger s_logger = LogManager.getLogger(Job.class);

	/**
	 * Does the work and returns its result.
	 */
	public abstract Object doWork() throws Exception;

	/**
	 * Runs doWork. An exception does not escape: it is logged and carried by the JobResult.
	 */
	@Override
	public JobResult call() {
		try {
			return new JobResult(doWork(), null);
		} catch (Exception e) {
			// The job's toString names it in the log; the exception still reaches the caller
			// through the JobResult.
			s_logger.error("Job " + this + " failed: " + ExceptionUtil.getDetails(e));
			return new JobResult(null, e);
		}
	}
}
