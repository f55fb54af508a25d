/*
 * Splits a dump's threads into groups by ThreadState and returns one SameTypeThreads per state,
 * ordered by the natural ordering of SameTypeThreads. doAnalyze chains two public static steps,
 * categorizeThreadStates and then sort, and other code can call either step on its own. A null
 * dump, or a null or empty thread list, gives null.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThreadStatesAnalyzer extends BaseFastThreadAnalyzer {
    @Override
    public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
        if (threadDump == null) {
            return null;
        }

        Map<ThreadState,List<FThread>> threadStates = categorizeThreadStates(threadDump.getThreads());
        if (threadStates == null) {
            return null;
        }

        return sort(threadStates);
    }

    /**
     * Returns null rather than an empty map when there are no threads, so a caller must check for
     * null before passing the result to sort.
     */
    public static Map<ThreadState,List<FThread>> categorizeThreadStates(List<FThread> threads) {
        if (threads == null || threads.size() == 0) {
            return null;
        }

        Map<ThreadState,List<FThread>> threadStates = new HashMap<ThreadState, List<FThread>>();
        for(FThread thread : threads) {
            try {
                // HashMap accepts a null key, so threads whose state is null are gathered under
                // null rather than skipped.
                List<FThread> stateThreads = threadStates.get(thread.getState());
                if (stateThreads == null) {
                    stateThreads = new ArrayList<>();
                }

                stateThreads.add(thread);
                threadStates.put(thread.getState(), stateThreads);
            } catch (Exception e) {
                // Logging and continuing keeps the groups already built when one thread's lookup
                // throws.
                s_logger.error("Failed to classify thread based on it's state: " + thread.toVerboseString() + ", because: " + ExceptionUtil.getDetails(e));
            }
        }

        return threadStates;
    }

    /**
     * The map must be non-null, because its key set is read without a check. A null state key
     * makes toString throw; the exception is caught and logged, and that group is left out of the
     * list.
     */
    public static List<SameTypeThreads> sort(Map<ThreadState,List<FThread>> sameStateThreadsMap) {
        List<SameTypeThreads> sameStateThreads = new ArrayList<>();

        Iterator<ThreadState> iterator = sameStateThreadsMap.keySet().iterator();
        
        // Each entry is numbered 1, 2, 3… in HashMap key order, which is unspecified, before the
        // final sort.
        int counter = 0;
        while (iterator.hasNext()) {
            try {
                ThreadState state = iterator.next();
                List<FThread> threads = sameStateThreadsMap.get(state);

                sameStateThreads.add(new SameTypeThreads(state.toString(), threads, ++counter));
            } catch (Exception e) {
                s_logger.error("Failed to sort" + ExceptionUtil.getDetails(e));
            }
        }

        Collections.sort(sameStateThreads);

        return sameStateThreads;
    }
}
