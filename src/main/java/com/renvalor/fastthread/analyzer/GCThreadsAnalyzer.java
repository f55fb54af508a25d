package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the threads run by the JVM for garbage collection (GC) and counts
 * them by GC thread type.
 *
 */
public class GCThreadsAnalyzer  extends BaseFastThreadAnalyzer {

	// number of GC threads by type
	private Map<GCThreadType, AtomicInteger> gcThreadTypeCount = new HashMap<GCThreadType, AtomicInteger>();

	/**
	 * @param threadDump
	 * @return list of threads responsible for GC (Garbage Collection) 
	 */
	@Override
	public List<FThread> doAnalyze(ThreadDump threadDump){
		// Null for a missing or empty dump, and the type counts are left unchanged.
		if (threadDump == null ) {
			return null;
		}
		
		List<FThread> threads = threadDump.getThreads();		
		if ((threads == null) || (threads.size() == 0)){
			return null; 
		}
		
		List<FThread> gcThreads = new ArrayList<FThread>(); 
		for (FThread fThread : threads) {
			
			// first identify the thread type 
			GCThreadType gcThreadType = GCThreadType.parseGCThreadType(fThread.getName());
			// A name that parseGCThreadType does not recognise gives null and is not a GC thread.
			if (gcThreadType == null) {
				continue;
			}
			
			// it is a gc thread, add it to the list 
			gcThreads.add(fThread);
			
			// sum by gcThreadType 
			AtomicInteger counter = gcThreadTypeCount.get(gcThreadType);
			// Counters are created on first sight of a type. They live on the instance, so counts
			// add up across calls.
			if (counter == null) {
				counter = new AtomicInteger(0);
				gcThreadTypeCount.put(gcThreadType, counter);
			}
			counter.incrementAndGet();
		}
		
		return gcThreads; 
	}

	public Map<GCThreadType, AtomicInteger> getGcThreadTypeCount() {
		return gcThreadTypeCount;
	}
}
