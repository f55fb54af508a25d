/*
 * Thread count and joined names for threads that share one stack-trace length; the length is kept
 * as text and set at construction.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

public class ThreadsLength extends Threads {
	public ThreadsLength(int aThreadCount, List<String> aThreads, String aStackLength) {
		super(aThreadCount, aThreads);
		stackLength = aStackLength;
	}
	private String stackLength; 

	public String getStackLength() {
		return stackLength;
	}
	public void setStackLength(String stackLength) {
		this.stackLength = stackLength;
	}
}
