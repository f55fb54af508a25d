package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;

/**
 * A comparator working over multiple thread dumps.
 */
public interface FastThreadComparator {
	/**
	 * The result type depends on the implementation, and callers cast it to the type they expect.
	 */
	public Object analyze(MultiDumpAnalysisResult multiDumpAnalysisResult);
}
