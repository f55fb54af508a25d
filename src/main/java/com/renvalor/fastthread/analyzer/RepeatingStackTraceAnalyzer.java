/*
 * Groups a dump's threads by identical stack trace and returns one RepeatingStackTraceThreads per
 * distinct trace, sorted. classifySameStackTraceThreads builds a map keyed by StackTrace and
 * relies on that class's equals and hashCode. sortSameStackTraceObjects numbers each group and
 * sorts the groups by the entity's natural order.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Find threads having exactly same stack trace. 
 *
 */
public class RepeatingStackTraceAnalyzer  extends BaseFastThreadAnalyzer {

	/**
	 * @param threadDump
	 * @return List<RepeatingStackTraceThreads> sorted groups of threads sharing the same stack trace. 
	 */
	@Override
	public List<RepeatingStackTraceThreads> doAnalyze(ThreadDump threadDump) {
		if (threadDump == null){
			return null;
		}

		List<FThread> threads = threadDump.getThreads();
		if ((threads == null) || (threads.size() == 0)) {
			return null;
		}

		Map<StackTrace, List<FThread>> sameStackTraceThreadsMap = classifySameStackTraceThreads(threadDump);
		if (sameStackTraceThreadsMap == null) {
			return null;
		}

		return sortSameStackTraceObjects(sameStackTraceThreadsMap);
	}

	/**
	 * Classifies same stack trace threads
	 * 
	 * @param threadDump
	 * @return A map containing <StackTrace Object> and Object containing all threads with exact same stack trace
	 */
	private Map<StackTrace, List<FThread>> classifySameStackTraceThreads(ThreadDump threadDump) {
		List<FThread> threads = threadDump.getThreads();
		Map<StackTrace, List<FThread>> sameStackTraceMap = new HashMap<StackTrace, List<FThread>>();
		for (FThread thread : threads) {
			List<FThread> sameStackTraceThreads = null;
			// Threads with a null stack trace share a single null key, which HashMap allows.
			if (!sameStackTraceMap.containsKey(thread.getStackTrace())) {
				sameStackTraceThreads = new ArrayList<FThread>();
			} else {
				sameStackTraceThreads = sameStackTraceMap.get(thread.getStackTrace());
			}

			sameStackTraceThreads.add(thread);
			// For a new trace this registers the new list; for a known trace it stores the same
			// list again.
			sameStackTraceMap.put(thread.getStackTrace(), sameStackTraceThreads);
		}

		return sameStackTraceMap;
	}

	private List<RepeatingStackTraceThreads> sortSameStackTraceObjects(Map<StackTrace, List<FThread>> sameStackTraceThreadsMap) {
		List<RepeatingStackTraceThreads> sameStackTraceObjects = new ArrayList<RepeatingStackTraceThreads>();

		// Numbers start at 1 and follow the map's iteration order rather than thread order, and
		// they are assigned before sorting, so after the sort they need not be in sequence.
		int counter = 0;
		Iterator<StackTrace> iterator = sameStackTraceThreadsMap.keySet().iterator();
		while (iterator.hasNext()) {
			StackTrace stackTrace = iterator.next();
			List<FThread> threads = sameStackTraceThreadsMap.get(stackTrace);

			sameStackTraceObjects.add(new RepeatingStackTraceThreads(stackTrace, threads, Integer.valueOf(++counter)));
		}
		// The final order comes from the compareTo of RepeatingStackTraceThreads.
		Collections.sort(sameStackTraceObjects);

		return sameStackTraceObjects;
	}
}
