/*
 * Turns two comma-separated strings, one of thread states and one of dump numbers, into a
 * SearchFilter. The strings come from the two-argument constructor or the setters, and buildFilter
 * then parses them into one new filter: states first, dump ids second. Tokens that do not parse
 * are dropped one at a time. Any other failure is logged, so the caller always gets a filter back,
 * which may be empty or only partly filled.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilterBuilder {

    protected static final Logger s_logger = LogManager.getLogger(FilterBuilder.class);

    /**
     * Comma-separated state names such as "BLOCKED,WAITING"; null or invalid means no state
     * restriction.
     */
    private String threadStatesString;

    /**
     * Comma-separated 1-based dump positions such as "1,3"; null or invalid means every dump is
     * kept.
     */
    private String threadDumpIdsString;

    public FilterBuilder() {

    }

    public FilterBuilder(String threadStatesString, String threadDumpIdsString) {
        this.threadStatesString = threadStatesString;
        this.threadDumpIdsString = threadDumpIdsString;
    }

    /**
     * Returns a fresh filter on every call. An exception in either step is logged and ends parsing
     * early, leaving whatever was already added.
     */
    public SearchFilter buildFilter() {
        SearchFilter filter = new SearchFilter();
        try {
            addThreadStates(filter);
            addThreadDumpIds(filter);
        } catch (Exception e) {
            s_logger.error("Failed to buildFilter: " + ExceptionUtil.getDetails(e));
        }
        return filter;
    }

    /**
     * Tokens are not trimmed, so whether " WAITING" is accepted depends on strictFromString;
     * tokens it maps to null are dropped.
     */
    private void addThreadStates(SearchFilter filter) {
        if (!StringUtil.isValid(threadStatesString)) {
            return;
        }

        // Consecutive commas yield empty tokens, which go through the same null check as any bad
        // name.
        String[] threadStateTokens = threadStatesString.split(",");
        for (String threadStateToken : threadStateTokens) {
            ThreadState threadState = ThreadState.strictFromString(threadStateToken);
            if (threadState != null) {
                filter.addThreadState(threadState);
            }
        }
    }

    /**
     * Ids are kept as given and are not checked against the number of dumps; FilterEngine simply
     * finds no dump at a position that does not exist.
     */
    private void addThreadDumpIds(SearchFilter filter) {
        if (!StringUtil.isValid(threadDumpIdsString)) {
            return;
        }

        String[] threadDumpIdTokens = threadDumpIdsString.split(",");
        for (String threadDumpIdToken : threadDumpIdTokens) {
            try {
                // Integer.valueOf does not trim, so "1, 3" keeps 1 but throws on " 3", which is
                // then skipped.
                Integer threadDumpId = Integer.valueOf(threadDumpIdToken);
                if (threadDumpId != null) {
                    filter.addThreadDumpId(threadDumpId);
                }
            } catch (Exception e) {
                // skip tokens that are not numbers
            }
        }
    }

    public String getThreadStatesString() {
        return threadStatesString;
    }

    public void setThreadStatesString(String threadStatesString) {
        this.threadStatesString = threadStatesString;
    }

    public String getThreadDumpIdsString() {
        return threadDumpIdsString;
    }

    public void setThreadDumpIdsString(String threadDumpIdsString) {
        this.threadDumpIdsString = threadDumpIdsString;
    }

}
