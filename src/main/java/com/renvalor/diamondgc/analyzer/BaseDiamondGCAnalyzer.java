/*
 * Template for GC log checks: callers use analyze, which times and guards doAnalyze. Each subclass
 * returns its own result type as an Object, so callers cast it back.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Template for the GC log analyzers. Subclasses put their check in doAnalyze and callers use
 * analyze.
 */
public abstract class BaseDiamondGCAnalyzer {
	/**
	 * The logger is named after the base class, so all subclasses log under that one name, and
	 * getClass() in the timing line tells them apart.
	 */
	protected static final Logger s_logger = LogManager.getLogger(BaseDiamondGCAnalyzer.class);

	/**
	 * Runs doAnalyze. Any exception is logged and turned into null, so one failing analyzer never
	 * stops the others. The elapsed time is logged in both cases.
	 */
	public Object analyze(GCLog gcLog, HttpServletRequest request) {
		long start = System.currentTimeMillis();
		try {
			return doAnalyze(gcLog, request);
		} catch (Exception e) {
			s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));
			return null;
		} finally {
			s_logger.info(this.getClass() + " took: " + (System.currentTimeMillis() - start) + " (ms)");
		}
	}

	public abstract Object doAnalyze(GCLog gcLog, HttpServletRequest request);
}
