/*
 * Pairs a thread count and names with a method key; the response builder makes one per
 * most-used-method group and per method in the across-dumps state lists.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

/**
 * Threads that execute one method, with their names joined through Threads.
 */
public class ThreadsMethod extends Threads {

	private String method;

	public ThreadsMethod(int aThreadCount, List<String> aThreads, String aMethod) {
		super(aThreadCount, aThreads);
		method = aMethod;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
}
