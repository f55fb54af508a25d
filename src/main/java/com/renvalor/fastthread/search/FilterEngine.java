/*
 * Narrows a multi-dump analysis result to the dumps and thread states named in a SearchFilter.
 * Dump selection runs first and state selection works on its output; each step returns its input
 * unchanged when its list in the filter is empty. The result keeps one entry per original dump,
 * using null or empty placeholders, so a dump's 1-based position still identifies it later in
 * SearchEngine. Both steps set the filter's contentFiltered flag as a side effect whenever they
 * keep something, and SearchEngine reads that flag afterwards.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilterEngine {

    protected static final Logger s_logger = LogManager.getLogger(FilterEngine.class);

    /**
     * A null filter returns the same object; otherwise the result is a new container, and the
     * original result is not changed.
     */
    public static MultiDumpAnalysisResult filter(MultiDumpAnalysisResult mResult, SearchFilter filter) {
        if (filter == null) {
            return mResult;
        }

        MultiDumpAnalysisResult filteredMResult = filterThreadDumps(mResult, filter);
        return filterThreadStates(filteredMResult, filter);
    }

    /**
     * Positions are counted from 1 in list order. For example, ids [2] over three dumps gives
     * [null, dump2, null].
     */
    protected static MultiDumpAnalysisResult filterThreadDumps(MultiDumpAnalysisResult mResult, SearchFilter filter) {
        List<Integer> threadDumpIds = filter.getThreadDumpIds();
        if (threadDumpIds == null || threadDumpIds.size() == 0) {
            return mResult;
        }

        MultiDumpAnalysisResult filteredMResult = new MultiDumpAnalysisResult();
        int counter = 1;
        for (AnalysisResult aResult : mResult.getAnalysisResults()) {
            if (threadDumpIds.contains(counter)) {
                filteredMResult.addAnalysisResult(aResult);
                // The flag is set only when at least one listed id matches a real position, so ids
                // that are all out of range leave it unset.
                filter.setContentFiltered(Boolean.TRUE);
            } else {
                // The null placeholder keeps the later dumps at their original positions.
                filteredMResult.addAnalysisResult(null);
            }
            counter++;
        }
        return filteredMResult;
    }

    /**
     * Every input entry, including a null placeholder, produces exactly one output AnalysisResult,
     * so positions survive this step too.
     */
    protected static MultiDumpAnalysisResult filterThreadStates(MultiDumpAnalysisResult mResult, SearchFilter filter) {
        List<ThreadState> threadStates = filter.getThreadStates();
        if (threadStates == null || threadStates.size() == 0) {
            return mResult;
        }

        MultiDumpAnalysisResult filteredMResult = new MultiDumpAnalysisResult();
        List<AnalysisResult> aResults = mResult.getAnalysisResults();

        for (AnalysisResult aResult : aResults) {

            AnalysisResult filteredAResult = new AnalysisResult();
            filteredMResult.addAnalysisResult(filteredAResult);

            // Such entries stay as empty results with no thread dump, which SearchEngine's
            // transform step skips.
            if (aResult==null || aResult.getThreadDump()==null || aResult.getThreadDump().getThreads() == null) {
                // don't check thread state since there is no actual data
                continue;
            }

            ThreadDump filteredThreadDump = new ThreadDump();
            // The new dump holds only the kept threads and carries none of the source dump's other
            // data.
            filteredAResult.setThreadDump(filteredThreadDump);

            List<FThread> threads = aResult.getThreadDump().getThreads();
            for (FThread fThread : threads) {
                // A thread whose state is null is kept only if the state list itself holds null.
                if (threadStates.contains(fThread.getState())) {
                    filter.setContentFiltered(Boolean.TRUE);
                    filteredThreadDump.addThread(fThread);
                }
            }
        }

        return filteredMResult;
    }

}
