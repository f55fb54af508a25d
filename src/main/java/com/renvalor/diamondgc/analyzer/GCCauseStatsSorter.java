/*
 * Orders cause rows by unformatted total time, largest first; sort applies this ordering in place
 * and returns the same list.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCCauseDisplayData;

import java.util.Comparator;
import java.util.List;

public class GCCauseStatsSorter implements Comparator<GCCauseDisplayData> {
    private Order order;
    
    public enum Order {
        DESCENDING
    };
    
    public GCCauseStatsSorter(Order sortOrder) {
        order = sortOrder;
    }
    
    public static List<GCCauseDisplayData> sort(List<GCCauseDisplayData> gcCauseStats) {
        GCCauseStatsSorter sorter = new GCCauseStatsSorter(Order.DESCENDING);
        gcCauseStats.sort(sorter);
        return gcCauseStats;
    }
    
    @Override
    public int compare(GCCauseDisplayData gcCause1, GCCauseDisplayData gcCause2) {
        if (gcCause2.getRawTotalTime() == gcCause1.getRawTotalTime()) {
            return 0;
        }
        
        return (gcCause2.getRawTotalTime() > gcCause1.getRawTotalTime()) ? 1 : -1;
    }
}
