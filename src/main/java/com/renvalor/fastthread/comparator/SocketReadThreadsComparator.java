/*
 * Moves socket-read groups from the looping threads into the blocked threads of the multi-dump
 * result. A key that ThreadUtil.isRead0Thread accepts, holding at least
 * SOCKET_READ_THREADS_THRESHOLD threads that isRMIThread does not flag, is put into the blocked
 * map (created when absent) and removed through the iterator. Callers see the result only through
 * this change, since doAnalyze always returns null.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SocketReadThreadsComparator extends BaseFastThreadComparator {

    public static final int SOCKET_READ_THREADS_THRESHOLD = 5;

    @Override
    public Object doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {
        Map<String, List<FThread>> runnableThreads = multiDumpAnalysisResult.getLoopingThreads();

        if (runnableThreads == null || runnableThreads.size() == 0) {
            return null;
        }

        Iterator<String> iterator = runnableThreads.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            if (ThreadUtil.isRead0Thread(key)) {
                List<FThread> socketReadThreads = runnableThreads.get(key);
                // With the threshold of 5, a group of 4 threads stays among the looping threads.
                if (socketReadThreads.size() < SOCKET_READ_THREADS_THRESHOLD) {
                    continue;
                } else if (ThreadUtil.isRMIThread(socketReadThreads)) {
                    continue;
                }

                Map<String, List<FThread>> blockedThreads = multiDumpAnalysisResult.getBlockedThreads();
                if (blockedThreads == null) {
                    blockedThreads = new HashMap<String, List<FThread>>();
                    multiDumpAnalysisResult.setBlockedThreads(blockedThreads);
                }

                blockedThreads.put(key, socketReadThreads);
                iterator.remove();
            }
        }
        return null;
    }
}
