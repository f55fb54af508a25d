/*
 * Template for heap-dump analyzers: analyze delegates to doAnalyze, turns any exception into a
 * logged error and a null result, and logs the elapsed milliseconds whether or not the call
 * succeeded.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseHDAnalyzer implements HDAnalyzer {
	protected static final Logger s_logger = LogManager.getLogger(BaseHDAnalyzer.class);

	public Object analyze(HeapDump heapDump) {
		long start = System.currentTimeMillis();
		try {
			return doAnalyze(heapDump);
		} catch (Exception e) {
			s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));
			return null;
		} finally {
			s_logger.info(this.getClass() + " took: " + (System.currentTimeMillis() - start)	+ " (ms)");
		}
	}
	
	public abstract Object doAnalyze(HeapDump heapDump);
}
