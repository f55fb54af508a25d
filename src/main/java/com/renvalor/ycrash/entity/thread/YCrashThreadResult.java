/*
 * Summarizes a list of thread dump reports into counts. The constructor sums problems across every
 * report through getProblemsCount and records how many reports there are. It copies the thread
 * count, group count, GC thread count and per-state thread counts from the first report only. Any
 * exception inside the constructor is logged and swallowed, so fields set before the failure keep
 * their values and the rest stay zero or empty.
 */
package com.renvalor.ycrash.entity.thread;

import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCrashThreadResult {
    private static final Logger s_logger = LogManager.getLogger(YCrashThreadResult.class);
    private int threadCount;
    private int threadDumps;
    private int threadGroups;
    private int gcThreadCount;
    private int problem;
    /**
     * Initialized at declaration, so threadStates is non-null after construction even when filling
     * it fails.
     */
    private Map<String, Integer> threadStates = new HashMap<>();


    public YCrashThreadResult(List<ThreadDumpReport> threadDumpReport) {
        try {
            this.problem = getProblemsCount(threadDumpReport);
            // For an empty list, problem and threadDumps become 0, and the get(0) call below
            // throws, which the catch block logs.
            this.threadDumps = threadDumpReport.size();
            if (threadDumpReport.get(0) != null) {
                this.threadCount = threadDumpReport.get(0).getThreadCount();
                if (threadDumpReport.get(0).getThreadGroups() != null) {
                    this.threadGroups = threadDumpReport.get(0).getThreadGroups().size();
                }
                if (threadDumpReport.get(0).getGcThreadsCount() != null) {
                    this.gcThreadCount = threadDumpReport.get(0).getGcThreadsCount();
                }
                // A null state list throws here and is logged. A state name that appears twice
                // keeps the later count, since put overwrites.
                for (ThreadsState threadState : threadDumpReport.get(0).getThreadStates()) {
                    this.threadStates.put(threadState.getThreadState(), threadState.getThreadCount());
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed initialize ycrashThreadResult: " + ExceptionUtil.getDetails(e));
        }
    }

    public int getProblem() {
        return problem;
    }

    public void setProblem(int problem) {
        this.problem = problem;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getThreadDumps() {
        return threadDumps;
    }

    public void setThreadDumps(int threadDumps) {
        this.threadDumps = threadDumps;
    }

    public int getThreadGroups() {
        return threadGroups;
    }

    public void setThreadGroups(int threadGroups) {
        this.threadGroups = threadGroups;
    }

    public int getGcThreadCount() {
        return gcThreadCount;
    }

    public void setGcThreadCount(int gcThreadCount) {
        this.gcThreadCount = gcThreadCount;
    }

    public Map<String, Integer> getThreadStates() {
        return threadStates;
    }

    public void setThreadStates(Map<String, Integer> threadStates) {
        this.threadStates = threadStates;
    }

    // get count of problems in all thread dumps
    public static int getProblemsCount(List<ThreadDumpReport> threadDumpReport) {
        try {
            int count = 0;
            // A report whose problem list is null adds 0, so reports with 2, null and 1 problems
            // give a total of 3.
            for (ThreadDumpReport td : threadDumpReport) {
                List<Problem> problems = td.getProblem();
                count += (problems != null? problems.size() : 0);
            }
            return count;
        } catch (Exception e) {
            s_logger.error("Failed to getProblems: " + ExceptionUtil.getDetails(e));
            // -1 marks a failure, such as a null list or a null element, and keeps it apart from a
            // real count of 0. The constructor stores this value as problem.
            return -1;
        }
    }

}
