/*
 * Builds two indexes over a dump, mapping each distinct stack line, and each method name derived
 * from a stack line, to the threads whose stacks contain it. doAnalyze walks every stack line of
 * every thread and feeds it to both compute methods. Those methods fill instance maps that are
 * read back through the getters. Because the maps live on the instance, a second doAnalyze call
 * adds to the results of the first.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutionStatisticsAnalyzer extends BaseFastThreadAnalyzer {

	private Map<String, List<FThread>> mostUsedLOC = new HashMap<String, List<FThread>>();
	private Map<String, List<FThread>> mostUsedMethod = new HashMap<String, List<FThread>>();
	
	private Map<String, List<FThread>> mostUsedClass = new HashMap<String, List<FThread>>();
	private Map<String, List<FThread>> mostUsedPackage = new HashMap<String, List<FThread>>();
	
	/**
	 * Collects, for each line of code (LOC) and each method, the threads executing it.
	 * 
	 * @param threadDump
	 * @return TRUE once the statistics are computed, null if the dump has no threads.
	 */
	@Override
	public Boolean doAnalyze(ThreadDump threadDump) {
		
		if ((threadDump == null) || (threadDump.getThreads() == null) || (threadDump.getThreads().size() == 0)) {
			return null;
		}
		
		for (FThread fThread: threadDump.getThreads()) {
			StackTrace st = fThread.getStackTrace();
			
			// Threads without stack lines add nothing to either map.
			if ((st == null) || (st.getStackLines() == null) || (st.getStackLines().size() == 0)) {
				continue;
			}
		
			for (String stackLine: st.getStackLines()) {
				computeMostUsedLOC(fThread, stackLine);
				computeMostUsedMethod(fThread, stackLine);
			}
		}
		
		
		
		return Boolean.TRUE;
	}
	
	public void computeMostUsedLOC(FThread fThread, String stackLine) {
		List<FThread> threads = mostUsedLOC.get(stackLine);
		if (threads == null) {
			threads = new ArrayList<FThread>();
			mostUsedLOC.put(stackLine, threads);
		}
		// A thread is appended once per occurrence, so a stack containing the same line twice
		// lists the thread twice under that key.
		threads.add(fThread);
	}
	
	public void computeMostUsedMethod(FThread fThread, String stackLine) {
		// The name depends on whether the thread was force-formatted, and lines that ThreadUtil
		// reduces to the same name share one list.
		String method = ThreadUtil.getMethodName(stackLine, fThread.isForcedFormatted());
		
		List<FThread> threads = mostUsedMethod.get(method);
		if (threads == null ) {
			threads = new ArrayList<FThread>();
			mostUsedMethod.put(method, threads);
		}
		threads.add(fThread);
	}

	public Map<String, List<FThread>> getMostUsedLOC() {
		return mostUsedLOC;
	}

	public Map<String, List<FThread>> getMostUsedMethod() {
		return mostUsedMethod;
	}

	public Map<String, List<FThread>> getMostUsedClass() {
		return mostUsedClass;
	}

	public Map<String, List<FThread>> getMostUsedPackage() {
		return mostUsedPackage;
	}
}
