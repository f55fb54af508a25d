/*
 * Finds threads that are runnable in every dump with almost equal stack traces and groups them by
 * current method, using the inherited SameStateThreadsComparator logic; anyOtherChecks accepts
 * every thread.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.List;

public class LoopingThreadsComparator extends SameStateThreadsComparator {

    @Override
    public List<FThread> getThreadsByState(AnalysisResult analysisResult) {
        return ThreadUtil.getRunnableThreads(analysisResult.getThreadStates());
    }

    //Not check whether the thread is blocked or waiting
    @Override
    public boolean anyOtherChecks(FThread thread1) {
        return Boolean.TRUE;
    }
}
