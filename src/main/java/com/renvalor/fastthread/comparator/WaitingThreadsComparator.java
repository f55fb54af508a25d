/*
 * Selects waiting threads for the inherited comparison, which reports threads waiting in every
 * dump with almost equal stack traces, grouped by current method.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.List;

public class WaitingThreadsComparator extends SameStateThreadsComparator {

    @Override
    public List<FThread> getThreadsByState(AnalysisResult result) {
        return ThreadUtil.getWaitingThreads(result.getThreadStates());
    }
}
