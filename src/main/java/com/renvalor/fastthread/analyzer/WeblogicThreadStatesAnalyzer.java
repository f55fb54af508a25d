/*
 * Groups threads by a WebLogic-specific state read from the thread name, not from the JVM thread
 * state. doAnalyze asks WeblogicThreadState.fromString to read each name and buckets matching
 * threads in a HashMap keyed by that enum. The private sort turns each bucket into a
 * SameTypeThreads labelled with the state's toString. Null comes back for a null dump, for no
 * threads, or when no name maps to a state.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WeblogicThreadStatesAnalyzer extends BaseFastThreadAnalyzer {
    @Override
    public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
        if (threadDump == null) {
            return null;
        }

        List<FThread> threads = threadDump.getThreads();
        if (threads == null || threads.size() == 0) {
            return null;
        }

        Map<WeblogicThreadState,List<FThread>> threadStates = new HashMap<WeblogicThreadState, List<FThread>>();

        WeblogicThreadState wThreadState;
        for(FThread thread : threads) {
            try {
                // Only the thread name is passed, so two threads with the same JVM state can land
                // in different groups or in none.
                wThreadState = WeblogicThreadState.fromString(thread.getName());
                // Both null and UNABLE_DETERMINE mean the name matched no state; such threads are
                // skipped rather than grouped.
                if (wThreadState == null || wThreadState == WeblogicThreadState.UNABLE_DETERMINE)
                    continue;

                List<FThread> stateThreads = threadStates.get(wThreadState);
                if (stateThreads == null) {
                    stateThreads = new ArrayList<>();
                }

                stateThreads.add(thread);
                threadStates.put(wThreadState, stateThreads);
            } catch (Exception e) {
                s_logger.error("Failed to classify thread based on it's weblogic state: " + thread.toVerboseString() + ", because: " + ExceptionUtil.getDetails(e));
            }
        }

        // An empty map gives null instead of an empty list, so callers must handle null both for
        // missing input and for no matches.
        return threadStates.size() > 0 ? sort(threadStates) : null;
    }

    private List<SameTypeThreads> sort(Map<WeblogicThreadState,List<FThread>> sameStateThreadsMap) {
        List<SameTypeThreads> sameStateThreads = new ArrayList<>();

        Iterator<WeblogicThreadState> iterator = sameStateThreadsMap.keySet().iterator();
        
        // Entries are numbered in HashMap key order, which is unspecified, before Collections.sort
        // reorders them.
        int counter = 0;
        while (iterator.hasNext()) {
            try {
                WeblogicThreadState state = iterator.next();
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
