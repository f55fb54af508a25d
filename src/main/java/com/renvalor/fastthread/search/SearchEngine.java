/*
 * Runs a thread search over one or more analysed dumps and collects the matching threads into a
 * SearchResult, keyed by the dump's 1-based position. The main overload first clears the match
 * marks that earlier searches left on the FThread objects. It then applies FilterEngine. With no
 * search string it returns the filtered threads, or every thread when the filter is empty.
 * Otherwise it splits the string with NLPEngine and, for each word, has ThreadAttributesMatcher
 * mark each thread's matches; any thread with marks is added to the result. The count, statistics
 * and log summary are always computed in finally, even after a failure.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.analyzer.LengthyStackTraceAnalyzer;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SearchEngine {

    protected static final Logger s_logger = LogManager.getLogger(SearchEngine.class);

    /**
     * Uses mode NONE and no field list, so every attribute of every thread is checked.
     */
    public static SearchResult search(AnalysisResult analysisResult, SearchFilter filter, String searchString) {
        return search(analysisResult, filter, searchString, MatchCriteria.NONE, null);
    }

    public static SearchResult search(MultiDumpAnalysisResult mResult, SearchFilter filter, String searchString) {
        return search(mResult, filter, searchString, MatchCriteria.NONE, null);
    }

    /**
     * Wraps a single dump in a one-entry container, so its threads are reported under dump id 1.
     */
    public static SearchResult search(AnalysisResult analysisResult, SearchFilter filter, String searchString,
            MatchCriteria matchCriteria, List<FieldCriteria> fieldCriterias) {
        MultiDumpAnalysisResult mResult = new MultiDumpAnalysisResult();
        mResult.addAnalysisResult(analysisResult);
        return search(mResult, filter, searchString, matchCriteria, fieldCriterias);
    }

    public static SearchResult search(MultiDumpAnalysisResult mResult, SearchFilter filter, String searchString,
            MatchCriteria matchCriteria, List<FieldCriteria> fieldCriterias) {

        SearchResult searchResult = new SearchResult();
        try {
            // Must run before matching, because marks are held on the shared FThread objects and
            // would otherwise carry over from an earlier search.
            clearMatches(mResult);

            // do filtering first
            // set searchFilter.contentFiltered to true if filtering actually
            // fetched some content
            // we will have an updated mResult accordingly
            mResult = FilterEngine.filter(mResult, filter);

            // A string with no search text makes this a filter-only request.
            if (!StringUtil.isValid(searchString)) {
                // case, where there is only a filter. Provide filter data
                // wrapped in searchResult
                if (filter.isContentFiltered()) {
                    transformToSearchResult(mResult, searchResult);
                }

                // case, where there is no filter, provide all incoming data as
                // is
                if (filter.isEmpty()) {
                    transformToSearchResult(mResult, searchResult);
                }

                return searchResult;
            }

            List<String> words = NLPEngine.process(searchString, matchCriteria);

            for (String word : words) {
                List<AnalysisResult> results = mResult.getAnalysisResults();

                // Ids count every position, including null placeholders from dump filtering, so
                // they match the numbers the user selected.
                int threadDumpId = 1;
                for (AnalysisResult analysisResult : results) {
                    if (analysisResult != null) {
                        search(analysisResult, searchResult, word, threadDumpId, matchCriteria, fieldCriterias);
                    }
                    threadDumpId++;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to do search: " + ExceptionUtil.getDetails(e));
        } finally {
            // Runs after a return or an exception as well, so the count and statistics always
            // reflect whatever was collected.
            computeResultCount(searchResult);
            applyStats(searchResult);
            printSearchResultSummary(searchResult);
        }

        return searchResult;
    }

    /**
     * Sums the list sizes across dumps, so {1:[a,b], 3:[c]} gives 3.
     */
    protected static void computeResultCount(SearchResult searchResult) {
        try {
            Map<Integer, List<FThread>> matchingThreadsMap = searchResult.getMatchingThreads();

            Set<Integer> keys = matchingThreadsMap.keySet();

            int resultCount = 0;
            for (Integer key : keys) {
                List<FThread> threads = matchingThreadsMap.get(key);
                if (threads != null) {
                    resultCount += threads.size();
                }
            }

            searchResult.setResultCount(resultCount);
        } catch (Exception e) {
            s_logger.error("Failed to computeResultCount: " + ExceptionUtil.getDetails(e));
        }
    }

    protected static void clearMatches(MultiDumpAnalysisResult mResult) {
        try {
            for (AnalysisResult aResult : mResult.getAnalysisResults()) {
                List<FThread> threads = aResult.getThreadDump().getThreads();
                if (threads == null || threads.size() == 0) {
                    continue;
                }
                for (FThread thread : threads) {
                    thread.clearMatches();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to clearMatches: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * The match methods record their hits on the thread itself; this method then reads getMatches
     * to decide whether to add the thread.
     */
    protected static void search(AnalysisResult aResult, SearchResult sResult, String word, int threadDumpId,
            MatchCriteria matchCriteria, List<FieldCriteria> fieldCriterias) {
        try {
            List<FThread> threads = aResult.getThreadDump().getThreads();
            if (threads == null || threads.size() == 0) {
                // not sure if can occur, ignore
                return;
            }

            if (fieldCriterias == null) {
                // A null list behaves like [NONE], which checks every attribute.
                fieldCriterias = Arrays.asList(FieldCriteria.NONE);
            }

            for (FThread thread : threads) {

                for (FieldCriteria fieldCriteria : fieldCriterias) {
                    if (fieldCriteria == null) {
                        // A null entry in the list is treated like NONE rather than failing in the
                        // switch.
                        fieldCriteria = FieldCriteria.NONE;
                    }

                    switch (fieldCriteria) {
                    case NAME:
                        ThreadAttributesMatcher.isNameMatch(thread, word, matchCriteria);
                        break;
                    case ID:
                        ThreadAttributesMatcher.isIdMatch(thread, word, matchCriteria);
                        break;
                    case STATE:
                        ThreadAttributesMatcher.isStateMatch(thread, word, matchCriteria);
                        break;
                    case PRIORITY:
                        // The priority check takes no MatchCriteria, so the match mode does not
                        // apply to it.
                        ThreadAttributesMatcher.isPriorityMatch(thread, word);
                        break;
                    case STACKTRACE:
                        ThreadAttributesMatcher.isStacktraceMatch(thread, word, matchCriteria);
                        break;
                    // NONE checks name, id, state, stack trace and priority together.
                    default:
                        ThreadAttributesMatcher.isNameMatch(thread, word, matchCriteria);
                        ThreadAttributesMatcher.isIdMatch(thread, word, matchCriteria);
                        ThreadAttributesMatcher.isStateMatch(thread, word, matchCriteria);
                        ThreadAttributesMatcher.isStacktraceMatch(thread, word, matchCriteria);
                        ThreadAttributesMatcher.isPriorityMatch(thread, word);
                        break;
                    }
                }

                if (thread.getMatches() != null && thread.getMatches().size() > 0) {
                    sResult.addThreads(threadDumpId, thread);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to search thread states: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Adds every thread in every non-empty dump without any matching, keyed by position, so it
     * reports the filter's output as search hits.
     */
    protected static void transformToSearchResult(MultiDumpAnalysisResult mResult, SearchResult sResult) {
        try {
            List<AnalysisResult> results = mResult.getAnalysisResults();
            int threadDumpId = 0;
            for (AnalysisResult aResult : results) {
                // Incremented before the skip checks, so a null or empty placeholder still uses up
                // its number.
                threadDumpId++;
                if (aResult == null || aResult.getThreadDump() == null) {
                    continue;
                }
                List<FThread> threads = aResult.getThreadDump().getThreads();
                if (threads == null || threads.size() == 0) {
                    continue;
                }

                for (FThread thread : threads) {
                    sResult.addThreads(threadDumpId, thread);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to transformToSearchResult: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Logs one line with per-state, per-dump and per-stack-size counts, for example "Thread
     * States-BLOCKED:2; ... Thread Dump Ids-1:2; ...". Any failure here is ignored, so logging can
     * never affect the returned result.
     */
    private static void printSearchResultSummary(SearchResult sResult) {
        try {
            StringBuilder builder = new StringBuilder();

            builder.append("Thread States-");
            Map<ThreadState, AtomicInteger> stateStats = sResult.getStateStats();
            if (stateStats != null && stateStats.size() > 0) {
                for (ThreadState state : stateStats.keySet()) {
                    AtomicInteger count = stateStats.get(state);
                    builder.append(state + ":" + count.get() + "; ");
                }
            } else {
                builder.append("none; ");
            }

            Map<Integer, AtomicInteger> dumpStats = sResult.getDumpStats();
            builder.append("Thread Dump Ids-");
            if (dumpStats != null && dumpStats.size() > 0) {
                for (Integer dumpId : dumpStats.keySet()) {
                    AtomicInteger count = dumpStats.get(dumpId);
                    builder.append(dumpId + ":" + count.get() + "; ");
                }
            } else {
                builder.append("none; ");
            }

            Map<StackSize, AtomicInteger> stackSizeStats = sResult.getStackSizeStats();
            builder.append("Stack Size-");
            if (stackSizeStats != null && stackSizeStats.size() > 0) {
                for (StackSize ss : stackSizeStats.keySet()) {
                    AtomicInteger count = stackSizeStats.get(ss);
                    builder.append(ss + ":" + count.get() + "; ");
                }
            } else {
                builder.append("none; ");
            }

            s_logger.info("Search Result: " + builder);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Walks every matched thread once per entry in the result and raises three counters for it:
     * its state (UNABLE_DETERMINE when the state is null), its dump id, and the stack size
     * computed by LengthyStackTraceAnalyzer.
     */
    protected static void applyStats(SearchResult sResult) {
        try {
            Map<Integer, List<FThread>> matchingThreads = sResult.getMatchingThreads();
            if (matchingThreads == null) {
                return;
            }

            Set<Integer> threadDumpIds = matchingThreads.keySet();
            for (Integer threadDumpId : threadDumpIds) {
                List<FThread> matches = matchingThreads.get(threadDumpId);
                for (FThread thread : matches) {
                    ThreadState state = (thread.getState() != null) ? thread.getState() : ThreadState.UNABLE_DETERMINE;
                    sResult.incrementStateStats(state);

                    sResult.incrementDumpStats(threadDumpId);

                    StackSize ss = LengthyStackTraceAnalyzer.computeStackSize(thread);
                    sResult.incrementStackSizeStats(ss);
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to applyStats: " + ExceptionUtil.getDetails(e));
        }
    }

}
