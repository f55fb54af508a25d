/*
 * Groups a dump's threads into four bands by the number of stack lines. doAnalyze files each
 * thread in a map keyed by the StackSize that computeStackSize returns. transformToList then turns
 * that map into SameTypeThreads entries in ascending band order. computeStackLength is a separate
 * helper that gives the raw line count.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classifies threads based on Stack Trace Size (line count). 
 *
 */
public class LengthyStackTraceAnalyzer extends BaseFastThreadAnalyzer {
	
	/**
	 * @param td
	 * @return list threads count as following: 
	 * Less than 10 lines 
	 * Between 10 and 100  
	 * Between 100 and 400  
	 * More than 400 lines 
	 */
	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump td) {
		if ((td == null) || (td.getThreads() == null)) {
			return null; 
		}
		
		Map<StackSize, List<FThread> > lengthyThreads = new HashMap<StackSize, List<FThread> >();
		
		List<FThread> threads = td.getThreads();
		for (FThread fThread : threads) {
			 StackSize ss = computeStackSize(fThread);
			 
			 List<FThread> sameTypeThreads = lengthyThreads.get(ss);
			 if (sameTypeThreads == null) {
				 sameTypeThreads = new ArrayList<FThread>(); 
				 lengthyThreads.put(ss, sameTypeThreads);
			 }
			 sameTypeThreads.add(fThread);
		}
	
		return transformToList(lengthyThreads);
	}
	
	public static StackSize computeStackSize(FThread thread) {
		StackTrace st = thread.getStackTrace();
		
    	StackSize ss = null; 
    	int currentThreadStackSize = 0; 
    	
    	if ((st != null) && (st.getStackLines() != null)) { 
	    	currentThreadStackSize = st.getStackLines().size();
	    	
	    	// Each upper bound is exclusive: 9 lines is LESS_THAN_TEN, 10 to 99 is
	    	// BETWEEN_TEN_HUNDRED, 100 to 399 is BETWEEN_HUNDRED_FOUR_HUNDRED, and 400 or more is
	    	// MORE_THAN_FOUR_HUNDRED.
	    	if (currentThreadStackSize < 10) { 
	    		ss = StackSize.LESS_THAN_TEN;
	    	} else if (currentThreadStackSize < 100) {
	    		ss = StackSize.BETWEEN_TEN_HUNDRED;
	    	} else if (currentThreadStackSize < 400) {
	    		ss = StackSize.BETWEEN_HUNDRED_FOUR_HUNDRED;
	    	} else {
	    		ss = StackSize.MORE_THAN_FOUR_HUNDRED; 
	    	}
    	} else { 
    		// A thread with no stack trace or no line list is counted as shorter than ten lines.
    		ss = StackSize.LESS_THAN_TEN;
    	}
    	return ss; 
    }

	public static int computeStackLength(FThread thread) {
		try {
			StackTrace st = thread.getStackTrace();
	    	return st.getStackLines().size();
		} catch(Exception e) { 
			s_logger.error("failed to computeStackLength: " + ExceptionUtil.getBriefDetails(e));
		}
		// -1 marks a count that could not be taken, for example when the thread has no stack
		// trace.
		return -1; 
	}


	public static List<SameTypeThreads> transformToList(Map<StackSize, List<FThread> > map) {
		// An empty thread list yields an empty map and therefore null, not an empty list.
		if ((map == null ) || (map.size() == 0)) { 
			return null; 
		}
		
		List<SameTypeThreads> sameStateThreads = new ArrayList<SameTypeThreads>();
		// Bands are added in this fixed order rather than map order, and addThreads skips bands
		// that have no threads.
		addThreads(map, sameStateThreads, StackSize.LESS_THAN_TEN);
		addThreads(map, sameStateThreads, StackSize.BETWEEN_TEN_HUNDRED);
		addThreads(map, sameStateThreads, StackSize.BETWEEN_HUNDRED_FOUR_HUNDRED);
		addThreads(map, sameStateThreads, StackSize.MORE_THAN_FOUR_HUNDRED);

		return sameStateThreads; 
	}
	
	public static void addThreads(Map<StackSize, List<FThread> > map, List<SameTypeThreads> sameStateThreads, StackSize ss) {
		List<FThread> threads = map.get(ss);
		if (threads != null) { 
			// The band's enum name becomes the label, and the third value is always 0.
			sameStateThreads.add( new SameTypeThreads(ss.toString(), threads, Integer.valueOf(0)));
		}
	}
}
