/*
 * Builds call trees using each thread's stack lines in their listed order.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.StackTrace;

import java.util.List;

public class CallTreeBuilderTopDown extends CallTreeBuilder{

	@Override
	protected List<String> getStackLines(StackTrace stackTrace) {
		return stackTrace.getStackLines();
	}
}
