/*
 * Carries one repeating stack trace group; the response builder makes these only for groups of two
 * or more threads and stores the trace as String.valueOf text.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/**
 * Threads that share one stack trace, with their names joined through Threads.
 */
public class ThreadsStackTrace extends Threads {

	private String stackTrace;

	public ThreadsStackTrace(int aThreadCount, List<String> aThreads, String aStackTrace) {
		super(aThreadCount, aThreads);
		stackTrace = aStackTrace;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
}
