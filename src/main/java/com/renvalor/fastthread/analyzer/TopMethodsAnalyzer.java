/*
 * Groups a dump's threads by the method each one is currently executing, so that many threads in
 * the same method show up as one group. doAnalyze builds a HashMap from method name to threads. It
 * hands the map to the public static sortSameMethodThreadsObjects, which wraps each entry in a
 * SameTypeThreads and sorts by their natural ordering.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopMethodsAnalyzer extends BaseFastThreadAnalyzer {
    @Override
    public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
        if (threadDump == null) {
            return null;
        }

        List<FThread> threads = threadDump.getThreads();
        if (threads == null || threads.size() == 0) {
            return null;
        }

        Map<String, List<FThread>> sameStackTraceThreadsMap = classifySameMethodThreadsThreads(threadDump);

        if (sameStackTraceThreadsMap == null) {
            return null;
        }

        return sortSameMethodThreadsObjects(sameStackTraceThreadsMap);
    }
	
	/**
	 * Always returns a new map, which is empty when no thread has a method name.
	 */
	private Map<String, List<FThread>> classifySameMethodThreadsThreads(ThreadDump threadDump) {
		List<FThread> threads = threadDump.getThreads();
		
		Map<String, List<FThread>> sameMethodThreadsMap = new HashMap<String, List<FThread>>();
		
		for(FThread thread : threads) {
			List<FThread> sameStackTraceThreads = null;
			
			// A thread whose current method name is null gets a new list that is never put into
			// the map, so it appears in no group.
			if (!sameMethodThreadsMap.containsKey(thread.getCurrentMethodName())) {
				sameStackTraceThreads = new ArrayList<FThread>();
			} else {
				sameStackTraceThreads = sameMethodThreadsMap.get(thread.getCurrentMethodName());
	        }
	        
	        sameStackTraceThreads.add(thread);
	        String methodName = thread.getCurrentMethodName();
	        if (methodName != null) {
	        	sameMethodThreadsMap.put(methodName, sameStackTraceThreads);
	        }
		}
		
		return sameMethodThreadsMap;
	}
	
	/**
	 * This loop has no try/catch, so an exception from building a SameTypeThreads reaches the
	 * caller. Numbering follows unspecified HashMap key order.
	 */
	public static List<SameTypeThreads> sortSameMethodThreadsObjects(Map<String, List<FThread>> sameStackTraceThreadsMap) {
		List<SameTypeThreads> sameStackTraceObjects = new ArrayList<SameTypeThreads>();
		
		Iterator<String>	iterator = sameStackTraceThreadsMap.keySet().iterator();
		
		int counter = 0;
        while (iterator.hasNext()) {
            String method = iterator.next();
            List<FThread> threads = sameStackTraceThreadsMap.get(method);
            
            sameStackTraceObjects.add(new SameTypeThreads(method, threads, ++counter));
        }
		
		Collections.sort(sameStackTraceObjects);
		
		return sameStackTraceObjects;
	}
}
