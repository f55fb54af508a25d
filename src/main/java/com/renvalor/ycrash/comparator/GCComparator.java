/*
 * Wraps a baseline and a benchmark GC result into a one-row comparison table. It returns null only
 * when both are null, and a single null side is kept in the row as is.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;

public class GCComparator {

    public static CompareTable compare(GCEasyJSONResponse baselineGCResult, GCEasyJSONResponse benchmarkGCResult) {
        if (baselineGCResult == null && benchmarkGCResult == null) return null;
        CompareTable gcTable = new CompareTable();
        CompareRow row = new CompareRow();
        row.setData(new CompareData(baselineGCResult,benchmarkGCResult));
        gcTable.addRow(row);
        return gcTable;
    }
}
