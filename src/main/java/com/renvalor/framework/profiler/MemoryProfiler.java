/*
 * Writes one info log line with the JVM heap figures from Runtime.
 */
package com.renvalor.framework.profiler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the JVM's heap use at points of a long job.
 */
public class MemoryProfiler {

	private final static Logger s_logger = LogManager.getLogger(MemoryProfiler.class);

	private static final long MB = 1024 * 1024;

	/**
	 * Logs label with the heap's used, free, total and max size in MB.
	 */
	public static void printMemoryUsage(String label) {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Used is total minus free, and integer division truncates, so 1,500,000,000 bytes shows
		// as 1430 MB; max is the most the heap may grow to.
		s_logger.info(label + " - heap used: " + (total - free) / MB + " MB, free: " + free / MB + " MB, total: "
				+ total / MB + " MB, max: " + runtime.maxMemory() / MB + " MB");
	}
}
