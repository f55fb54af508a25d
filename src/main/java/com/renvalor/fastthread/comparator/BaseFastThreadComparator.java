package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base class that provides a common infra structure for concrete comparators.
 *
 */
public abstract class BaseFastThreadComparator implements FastThreadComparator {
	protected static final Logger s_logger = LogManager.getLogger(BaseFastThreadComparator.class);
	
	/**
	 * Wraps doAnalyze with timing and error logging. A failure is logged and null is returned, so
	 * callers must accept a null result.
	 */
	@Override
	public Object analyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		long start = System.currentTimeMillis();
		try {
			return doAnalyze(multiDumpAnalysisResult);
		} catch (Exception e) {
			s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));
		} finally {
			// Runs on both success and failure, so every call logs its duration.
			s_logger.info(this.getClass() + " took: " + (System.currentTimeMillis() - start) + " (ms)");
		}
		return null;
	}
	
	/**
	 * Performs the core analysis.
	 * @param multiDumpAnalysisResult
	 * @return The result of the analysis. The object type depends on the comparator.
	 */
	public abstract Object doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult);

}
