package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Analyze list of threads and picks out the ones that are really RUNNABLE.
 * 
 *
 */
public class RealRunnableAnalyzer extends BaseFastThreadAnalyzer {
	
    // classify method name and corresponding thread objects. 
	private List<SameTypeThreads> cpuConsumingMethods;
	
	/**
	 * Lives on the instance and is never cleared, so JVM threads pile up across calls.
	 */
	private List<FThread> realRunnableJVMThreads = new ArrayList<FThread>();

	/**
	 * @param threadDump
	 * @return realRunnableAppThreads application threads which are real 'runnable'.
	 *         Misleading runnable threads and JVM threads are excluded.
	 */
	@Override
	public List<FThread> doAnalyze(ThreadDump threadDump) {
		if (threadDump == null){
			return null;
		}
		
		List<FThread> threads = threadDump.getThreads();		
		if ((threads == null) || (threads.size() == 0)){
			return null; 
		}
		
		List<FThread> realRunnableAppThreads = new ArrayList<FThread>();
		
		for (FThread thread: threads) {
			try {
				// Filter order: non-RUNNABLE threads are dropped first, then misleading runnables.
				// JVM threads are set aside and kept out of the returned list.
				if (thread.getState() != ThreadState.RUNNABLE) {
					continue;
				}
				
				if (ThreadUtil.isMisleadingRunnableThread(thread)){
					continue;
				}
				
				if (ThreadUtil.isJVMThread(thread)){
					realRunnableJVMThreads.add(thread);
					continue;
				}

				realRunnableAppThreads.add(thread);
			} catch (Exception e) {
				// A thread that fails classification is logged and left out of both lists.
				s_logger.error("Failed to classify thread : " + thread.toVerboseString() + ", because: " + ExceptionUtil.getDetails(e));
			}
		}
		
		Map<String, List<FThread> > map = transformToMap(realRunnableAppThreads);
		if (map == null ){
			// With no application threads, cpuConsumingMethods keeps its earlier value, which is
			// null on a fresh instance.
			return realRunnableAppThreads;
		}
		
		cpuConsumingMethods = TopMethodsAnalyzer.sortSameMethodThreadsObjects(map);
               			
		return realRunnableAppThreads; 
	}
	
	
	 /**
     * Classifies (transforms) a given List of threads to a map. 
     *   
     * @param realRunnableThreads List of real runnable threads. 
     * @return Map containing (Key) Method Name and (Value) List(thread objects)
     */ 
    protected Map<String, List<FThread> > transformToMap(List<FThread> realRunnableThreads){
    	// Null lets doAnalyze skip sorting when there are no threads.
    	if (realRunnableThreads.size() == 0) { 
    		return null;
    	}

    	Map<String, List<FThread> > map = new HashMap<String, List<FThread>>();
    	for (FThread fThread : realRunnableThreads) {
            String method = fThread.getCurrentMethodName(); 
            // Threads without a valid current method name are not grouped, but they stay in the
            // list that doAnalyze returns.
            if (!StringUtil.isValid(method)){ 
            	continue; 
            }

            List<FThread> threads = map.get(method);
            if (threads == null ){
                threads = new ArrayList<FThread>();
                map.put(method, threads);
            }
            threads.add(fThread);
        } 
    	
    	return map; 
    }

	public List<SameTypeThreads> getCPUConsumingMethods() {
		return cpuConsumingMethods;
	}

	public List<FThread> getRealRunnableJVMThreads() {
		return realRunnableJVMThreads;
	}

}
