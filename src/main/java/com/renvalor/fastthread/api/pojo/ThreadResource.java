/*
 * Holds one thread's line of a report's resource list, made by ThreadDumpAPIResponseBuilder from a
 * thread with CPU or memory figures; with getters only, its values are fixed at construction.
 */
package com.renvalor.fastthread.api.pojo;

/**
 * CPU and memory use of one thread, as the top data sent with the dump gave them (percent; null
 * when not measured).
 */
public class ThreadResource {

	private String threadName;
	private String threadId;
	private Float cpu;
	private Float memory;
	private String stackTrace;

	public ThreadResource(String threadName, String threadId, Float cpu, Float memory, String stackTrace) {
		this.threadName = threadName;
		this.threadId = threadId;
		this.cpu = cpu;
		this.memory = memory;
		this.stackTrace = stackTrace;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getThreadId() {
		return threadId;
	}

	public Float getCpu() {
		return cpu;
	}

	public Float getMemory() {
		return memory;
	}

	public String getStackTrace() {
		return stackTrace;
	}
}
