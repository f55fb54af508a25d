/*
 * Builds call trees with each thread's stack lines reversed, so branches grow from the last listed
 * frame.
 */
package com.renvalor.fastthread.analyzer;

import com.google.common.collect.Lists;
import com.renvalor.fastthread.entity.StackTrace;

import java.util.List;

public class CallTreeBuilderBottomUp extends CallTreeBuilder{
	
	@Override
	protected List<String> getStackLines(StackTrace stackTrace) {
		return Lists.reverse(stackTrace.getStackLines());
	}
}
