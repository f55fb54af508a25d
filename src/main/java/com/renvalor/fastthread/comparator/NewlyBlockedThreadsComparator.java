package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Additives: threads that got blocked on a lock in a dump while they were not blocked on it in the
 * dump before, so the queue behind that lock grows.
 */
public class NewlyBlockedThreadsComparator extends BaseFastThreadComparator {

    protected static final Logger s_logger = LogManager.getLogger(NewlyBlockedThreadsComparator.class);

    /**
     * Compares each dump with the one before it (filtered results when present). A lock is kept
     * with its blocker and the threads newly blocked on it; null when no thread got newly blocked.
     */
    @Override
    public Map<Lock, BlockerBlocked> doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {
        List<AnalysisResult> results = multiDumpAnalysisResult.getFilteredAnalysisResults();
        if (results == null) {
            results = multiDumpAnalysisResult.getAnalysisResults();
        }
        Map<Lock, BlockerBlocked> newlyBlockedThreads = new LinkedHashMap<Lock, BlockerBlocked>();
        for (int counter = 1; counter < results.size(); counter++) {
            Map<Lock, BlockerBlocked> before = results.get(counter - 1).getBlockedThreadsMap();
            Map<Lock, BlockerBlocked> now = results.get(counter).getBlockedThreadsMap();
            if (now == null) {
                continue;
            }
            for (Map.Entry<Lock, BlockerBlocked> entry : now.entrySet()) {
                Set<String> blockedBefore = uniqueIds((before != null) ? before.get(entry.getKey()) : null);
                for (FThread blockedThread : entry.getValue().getBlockeds()) {
                    if (blockedBefore.contains(blockedThread.uniqueId())) {
                        continue;
                    }
                    BlockerBlocked newlyBlocked = newlyBlockedThreads.get(entry.getKey());
                    if (newlyBlocked == null) {
                        newlyBlockedThreads.put(entry.getKey(), new BlockerBlocked(entry.getValue().getBlocker(), blockedThread));
                    } else {
                        newlyBlocked.addBlockedThread(blockedThread);
                    }
                }
            }
        }
        return newlyBlockedThreads.isEmpty() ? null : newlyBlockedThreads;
    }

    private static Set<String> uniqueIds(BlockerBlocked blockerBlocked) {
        Set<String> uniqueIds = new HashSet<String>();
        if (blockerBlocked != null && blockerBlocked.getBlockeds() != null) {
            for (FThread thread : blockerBlocked.getBlockeds()) {
                uniqueIds.add(thread.uniqueId());
            }
        }
        return uniqueIds;
    }
}
