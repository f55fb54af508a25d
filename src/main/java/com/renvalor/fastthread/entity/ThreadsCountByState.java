/*
 * Holds one state's thread counts, one list entry per dump, and sorts instances by the sum of
 * those counts in descending order.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

// ArrayList(counts) structure <thread counts in Dump 1, thread counts in dump 2>
public class ThreadsCountByState implements Comparable<ThreadsCountByState>{

    private String state;

    private List<Integer> counts = new ArrayList<>();

    public ThreadsCountByState (String state, List<Integer> counts) {
        this.state = state;
        // Replaces the default empty list with the caller's list, which may be null;
        // computeCumulativeCount then yields 0.
        this.counts = counts;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<Integer> getCounts() {
        return counts;
    }

    public void setCounts(List<Integer> counts) {
        this.counts = counts;
    }

    public int computeCumulativeCount() {
        if (counts == null || counts.size() == 0) {
            return 0;
        }
        int cumulativeCount = 0;
        for (Integer count : counts) {
            cumulativeCount += count.intValue();
        }
        return cumulativeCount;
    }


    @Override
    public int compareTo(ThreadsCountByState threadsCountByState) {
        if (threadsCountByState == null) {
            return 0;
        }

        int thisCumulativeCount = this.computeCumulativeCount();
        int otherCumulativeCount = threadsCountByState.computeCumulativeCount();

        if (thisCumulativeCount == otherCumulativeCount) {
            return 0;
        }

        if (thisCumulativeCount > otherCumulativeCount) {
            return -1;
        }

        return 1;
    }

    /**
     * Inserts at index dumpCount and shifts later entries right; List.add throws
     * IndexOutOfBoundsException when dumpCount exceeds the current size.
     */
    public void add(int dumpCount, int threadCount) {
        counts.add(dumpCount, threadCount);
    }
}
