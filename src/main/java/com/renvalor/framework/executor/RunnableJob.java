/*
 * Base class for work that runs either as a Runnable, where failures can only be logged, or as a
 * Callable, where they pass to the caller.
 */
package com.renvalor.framework.executor;

import com.renvalor.util.ExceptionUtil;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Work that can run on its own thread (new Thread(job)), or through call when the caller wants
 * the result or the failure.
 */
public abstract class RunnableJob implements Runnable, Callable<Object> {

	private final static Logger s_logger = LogManager.getLogger(RunnableJob.class);

	/**
	 * Does the work and returns its result.
	 */
	public abstract Object doWork() throws Exception;

	/**
	 * Runs doWork on this thread and returns its result; its exception is thrown on.
	 */
	@Override
	public Object call() throws Exception {
		// No logging here: the caller gets the exception and decides what to report.
		return doWork();
	}

	/**
	 * Runs doWork on this thread. A failure is logged.
	 */
	@Override
	public void run() {
		try {
			// The result is dropped, since run has no way to return it.
			doWork();
		} catch (Exception e) {
			// run cannot throw checked exceptions, so the failure ends here.
			s_logger.error(getClass().getSimpleName() + " failed: " + ExceptionUtil.getDetails(e));
		}
	}
}
