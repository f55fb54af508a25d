/*
 * Groups the threads of one parsed dump by their priority string and turns each group into a
 * SameTypeThreads entry. doAnalyze fills a HashMap keyed by priority. The private sort then wraps
 * each bucket and orders the list by the natural ordering of SameTypeThreads. A null dump or an
 * empty thread list yields null, but a dump whose threads all lack a valid priority yields an
 * empty list.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThreadPriorityAnalyzer extends BaseFastThreadAnalyzer {
    @Override
    public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
        if (threadDump == null) {
            return null;
        }

        List<FThread> threads = threadDump.getThreads();
        if (threads == null || threads.size() == 0) {
            return null;
        }

        Map<String,List<FThread>> samePriorityThreadsMap = new HashMap<>();
        for(FThread thread : threads) {
            try {
                // Threads whose priority fails StringUtil.isValid join no group and are left out
                // of the result.
                if (!StringUtil.isValid(thread.getPriority()))
                    continue;

                List<FThread> priorityThreads = samePriorityThreadsMap.get(thread.getPriority());
                if (priorityThreads == null) {
                    priorityThreads = new ArrayList<>();
                }

                priorityThreads.add(thread);
                // The put is what stores a newly created list; for a priority seen before, it
                // stores the same list again.
                samePriorityThreadsMap.put(thread.getPriority(), priorityThreads);
            } catch (Exception e) {
                // A failure on one thread is logged and the loop goes on, so one bad entry does
                // not cost the other groups.
                s_logger.error("Failed to classify thread based on it's state: " + thread.toVerboseString() + ", because: " + ExceptionUtil.getDetails(e));
            }
        }

        return sort(samePriorityThreadsMap);
    }

    private List<SameTypeThreads> sort(Map<String,List<FThread>> samePriorityThreadsMap) {
        List<SameTypeThreads> samePriorityThreads = new ArrayList<>();

        if (samePriorityThreadsMap == null || samePriorityThreadsMap.size() == 0)
            return samePriorityThreads;

        Iterator<String> iterator = samePriorityThreadsMap.keySet().iterator();
        
        // Numbers follow HashMap key order, which is unspecified: priorities "5", "5", "10" give
        // two entries numbered 1 and 2 in whatever order the keys come out.
        int counter = 0;
        while (iterator.hasNext()) {
            try {
                String priority = iterator.next();
                List<FThread> threads = samePriorityThreadsMap.get(priority);

                samePriorityThreads.add(new SameTypeThreads(priority, threads, ++counter));
            } catch (Exception e) {
                s_logger.error("Failed to sort" + ExceptionUtil.getDetails(e));
            }
        }

        Collections.sort(samePriorityThreads);

        return samePriorityThreads;
    }
}
