/*
 * Wraps a baseline and a benchmark thread result in a one-row CompareTable, returning null only
 * when both are null; a row is still built when just one side is present.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;

public class ThreadComparator {

    public static CompareTable compare(YCrashThreadResult baselineThreadResult, YCrashThreadResult benchmarkThreadResult) {
        if (baselineThreadResult == null && benchmarkThreadResult == null) {
            return null;
        }

        CompareTable threadTable = new CompareTable();
        CompareRow row = new CompareRow();
        row.setData(new CompareData(baselineThreadResult, benchmarkThreadResult));
        threadTable.addRow(row);

        return threadTable;
    }
}
