/*
 * Finds threads that stay in one state across all dumps without moving. buildLoopingThreadsMap
 * gathers, per thread id, a snapshot from each dump where getThreadsByState lists the thread, and
 * keeps only threads seen in every dump. doAnalyze then keeps those whose every snapshot almost
 * equals the first and groups them by current method. Subclasses choose the state, and
 * anyOtherChecks is an extra filter hook; both results live in fields, so one instance carries
 * state between calls.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class SameStateThreadsComparator extends BaseFastThreadComparator {
    /**
     * Maps method name to matching threads; it stays null until doAnalyze finds a first match, so
     * doAnalyze can return null.
     */
    private Map<String, List<FThread>> sameMethodThreads;
    /**
     * Maps thread unique id to one snapshot per dump; entries are not cleared here, so repeated
     * calls on one instance build on earlier ones.
     */
    private Map<String, List<FThread>> nonMovingThreads = new HashMap<String, List<FThread>>();

    public abstract List<FThread> getThreadsByState(AnalysisResult analysisResult);

    protected Map<String, List<FThread>> buildLoopingThreadsMap(MultiDumpAnalysisResult multiDumpAnalysisResult) {
        List<AnalysisResult> analysisResults = multiDumpAnalysisResult.getFilteredAnalysisResults();
        if (analysisResults == null) {
            analysisResults = multiDumpAnalysisResult.getAnalysisResults();
        }

        for (AnalysisResult analysisResult : analysisResults) {
            List<FThread> runnableThreads = getThreadsByState(analysisResult);
            if (runnableThreads == null || runnableThreads.size() == 0) {
                continue;
            }

            // Guards against a thread id listed twice within one dump, so each dump adds at most
            // one snapshot per thread.
            Set<String> duplicateThreadsDetection = new TreeSet<String>();
            for (FThread fThread : runnableThreads) {
                String key = fThread.uniqueId();

                List<FThread> loopingThreads = nonMovingThreads.get(key);
                if (loopingThreads == null) {
                    loopingThreads = new ArrayList<FThread>();
                    nonMovingThreads.put(key, loopingThreads);
                }
                if (!duplicateThreadsDetection.contains(key)) {
                    loopingThreads.add(fThread);
                    duplicateThreadsDetection.add(key);
                }
            }
        }
        Iterator<String> fThreadsIterator = nonMovingThreads.keySet().iterator();
        while (fThreadsIterator.hasNext()) {
            String fThreadString = fThreadsIterator.next();
            // A thread survives only with one snapshot per dump: with 3 dumps, a thread in the
            // state in dumps 1 and 3 has 2 snapshots and is dropped. A dump with no such threads
            // therefore empties the map.
            if (nonMovingThreads.get(fThreadString).size() != analysisResults.size()) {
                fThreadsIterator.remove();
            }
        }
        return nonMovingThreads;
    }

    @Override
    public Map<String, List<FThread>> doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {
        Map<String, List<FThread>> loopingThreadsMap = buildLoopingThreadsMap(multiDumpAnalysisResult);

        Iterator<String> fThreadsIterator = loopingThreadsMap.keySet().iterator();
        while (fThreadsIterator.hasNext()) {
            String thread1String = fThreadsIterator.next();

            List<FThread> loopingThreads = loopingThreadsMap.get(thread1String);
            FThread thread1 = loopingThreads.get(0);
            StackTrace s1 = thread1.getStackTrace();

            int sameStackTraceCount = 0;
            for (FThread thread2 : loopingThreads) {
                StackTrace s2 = thread2.getStackTrace();
                // The first snapshot is compared with every snapshot, itself included; a null
                // first trace counts nothing, so that thread is dropped.
                if (s1 != null && s1.isAlmostEquals(s2) && anyOtherChecks(thread1)) {
                    sameStackTraceCount++;
                }
            }

            if (sameStackTraceCount == loopingThreads.size()) {
                addToSameStateThreadsByMethods(ThreadUtil.getCurrentMethodName(thread1), thread1);
            }
        }

        return sameMethodThreads;
    }

    public boolean anyOtherChecks(FThread thread1) {
        return Boolean.TRUE;
    }

    private void addToSameStateThreadsByMethods(String method, FThread thread) {
        if (sameMethodThreads == null) {
            sameMethodThreads = new HashMap<String, List<FThread>>();
        }

        List<FThread> threads = sameMethodThreads.get(method);
        if (threads == null) {
            threads = new ArrayList<FThread>();
        }

        threads.add(thread);
        sameMethodThreads.put(method, threads);
    }

    public Map<String, List<FThread>> getSameMethodThreads() {
        return sameMethodThreads;
    }

    public Map<String, List<FThread>> getNonMovingThreads() {
        return nonMovingThreads;
    }
}
