package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;

/**
 * Entry point to all analyzer classes. 
 *
 */
public interface FastThreadAnalyzer {

	/**
	 * @param threadDump input object
	 * @return analysis object.
	 */
	public Object analyze(ThreadDump threadDump);
	
	/**
	 * Shared pieces for building report text. LOB is a dashed rule with a newline on each side.
	 */
	public static final String LOB = "\n-------------------------------------------------------\n";
	public static final String DELIMITER = " - ";
	public static final String COMMA = ", ";
	public static final String NEW_LINE = "\n";
	public static final String ARROW = " <--- ";
	
}
