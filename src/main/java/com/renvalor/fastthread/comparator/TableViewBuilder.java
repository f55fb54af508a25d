/*
 * Builds a TableView with one row per thread id and one column per dump, from the unfiltered
 * analysis results. Each thread of each dump is added with its name and state, tagged by the
 * dump's position in the list. Any exception is logged and makes the result null.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.TVAttributes;
import com.renvalor.fastthread.entity.TableView;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableViewBuilder extends BaseFastThreadComparator {
    protected static final Logger s_logger = LogManager.getLogger(CallTreeBuilder.class);

    @Override
    public Object doAnalyze(MultiDumpAnalysisResult mResult) {
        try {
            TableView tv = new TableView();

            List<AnalysisResult> aResults = mResult.getAnalysisResults();

            // Zero-based index of the dump in list order, raised only after all of that dump's
            // threads are added, so the first dump is 0.
            int tDumpId = 0;
            int tDumpCount = aResults.size();

            for (AnalysisResult aResult : aResults) {
                ThreadDump tDump = aResult.getThreadDump();
                List<FThread> threads = tDump.getThreads();

                for (FThread fThread : threads) {
                    TVAttributes attributes = buildTVAttributes(fThread);
                    tv.addThread(fThread.uniqueId(), tDumpId, attributes, tDumpCount);

                }
                tDumpId++;
            }

            return tv;
        } catch (Exception e) {
            s_logger.error("Failed to build Table View" + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Returns null on an exception, and that null is then passed on to addThread.
     */
    private TVAttributes buildTVAttributes(FThread fThread) {
        try {
            TVAttributes attributes = new TVAttributes();
            attributes.setThreadName(fThread.getName());
            attributes.setThreadState(fThread.getState());

            return attributes;

        } catch (Exception e) {
            s_logger.error("Failed to buildTVAttributes: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
