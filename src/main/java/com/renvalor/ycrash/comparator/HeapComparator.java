/*
 * Wraps a baseline and a benchmark heap result into a one-row comparison table. It returns null
 * only when both are null, and a single null side is kept in the row unchanged.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;

public class HeapComparator {
    public static CompareTable compare(YCrashHeapResult baselineHeapResult, YCrashHeapResult benchmarkHeapResult) {
        if (baselineHeapResult == null && benchmarkHeapResult == null) return null;
        CompareTable heapTable = new CompareTable();
        CompareRow row = new CompareRow();
        row.setData(new CompareData(baselineHeapResult,benchmarkHeapResult));
        heapTable.addRow(row);
        return heapTable;
    }
}
