/*
 * Wraps a baseline and a benchmark top analysis result into a one-row comparison table. It returns
 * null only when both are null, and a single null side is kept in the row unchanged.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

public class ProcessesComparator {

    public static CompareTable compare(TopAnalysisResult baselineTopResult, TopAnalysisResult benchMarkTopResult) {
        if(baselineTopResult == null && benchMarkTopResult == null) return null;
        CompareTable table = new CompareTable();
        CompareRow row = new CompareRow();
        row.setData(new CompareData(baselineTopResult,benchMarkTopResult));
        table.addRow(row);
        return table;
    }
}
