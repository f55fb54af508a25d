/*
 * Builds a one-row comparison of two kernel parameter maps keyed by parameter type. When only one
 * side exists, its whole map goes into the row. When both exist, each side keeps, per type, only
 * the pairs the other side lacks, so the row shows differences. Exceptions are logged and the
 * table is returned as built so far, possibly with no row.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.KernelData;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.parser.KernelParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KernelComparator {
    private static final Logger s_logger = LogManager.getLogger(KernelComparator.class);

    public static CompareTable compare(KernelData baselineKernelResult, KernelData benchMarkKernelResult) {
        CompareTable table = new CompareTable();
        CompareRow row = new CompareRow();
        try {
            Map<KernelParser.KernelParameterType, List<Pair>> baselineMap = new HashMap<>();
            Map<KernelParser.KernelParameterType, List<Pair>> benchmarkMap = new HashMap<>();
            // Returns null only when both sides are null; every other path returns the table.
            if (baselineKernelResult == null && benchMarkKernelResult == null) return null;
            if (baselineKernelResult != null && benchMarkKernelResult == null) {
                row.setData(new CompareData(baselineKernelResult.getMap(), null));
                table.addRow(row);
            }
            if (benchMarkKernelResult != null && baselineKernelResult == null) {
                row.setData(new CompareData(null, benchMarkKernelResult.getMap()));
                table.addRow(row);
            }
            if (baselineKernelResult != null && benchMarkKernelResult != null) {
                // A type missing from the benchmark keeps all its baseline pairs. A shared type
                // keeps only the baseline pairs that have no equal pair on the benchmark side.
                for (Map.Entry<KernelParser.KernelParameterType, List<Pair>> baseline : baselineKernelResult.getMap().entrySet()) {
                    // Copies are passed because removeAll edits its first list in place, and
                    // passing the map's own list would change the stored kernel data.
                    if (benchMarkKernelResult.getMap().get(baseline.getKey()) == null)
                        baselineMap.put(baseline.getKey(), baseline.getValue());
                    else
                        baselineMap.put(baseline.getKey(), extractUnmatchedData(new ArrayList<>(benchMarkKernelResult.getMap().get(baseline.getKey())), new ArrayList<>(baseline.getValue())));
                }
                // Mirrors the baseline loop: benchmark pairs that have no equal baseline pair are
                // kept, and types unknown to the baseline are kept whole.
                for (Map.Entry<KernelParser.KernelParameterType, List<Pair>> benchmark : benchMarkKernelResult.getMap().entrySet()) {
                    if (baselineKernelResult.getMap().get(benchmark.getKey()) == null)
                        benchmarkMap.put(benchmark.getKey(), benchmark.getValue());
                    else
                        benchmarkMap.put(benchmark.getKey(), extractUnmatchedData(new ArrayList<>(baselineKernelResult.getMap().get(benchmark.getKey())), new ArrayList<>(benchmark.getValue())));
                }
                row.setData(new CompareData(baselineMap, benchmarkMap));
                table.addRow(row);
            }
        } catch (Exception e) {
            s_logger.error("Failed to compare kernel data: " + ExceptionUtil.getDetails(e));
        }
        return table;
    }

    /**
     * Returns the pairs of kernelData1 not matched in kernelData2, or null if either list is null.
     * kernelData1 itself is modified.
     */
    public static List<Pair> extractUnmatchedData(List<Pair> kernelData1, List<Pair> kernelData2) {
        if (kernelData1 != null && kernelData2 != null) {
            return removeAll(kernelData1, kernelData2);
        }
        return null;
    }

    /**
     * Removes from kernelData1, in place, each pair whose el0 and el1 both equal those of some
     * pair in kernelData2, and returns that same list. Taking [(a,1),(b,2),(a,1)] minus [(a,1)]
     * gives [(b,2)]. The iterator allows removal during the scan. The cost is size1 × size2
     * comparisons.
     */
    public static List<Pair> removeAll(List<Pair> kernelData1, List<Pair> kernelData2) {
        for (Pair pair2 : kernelData2) {
            Iterator<Pair> iterator = kernelData1.iterator();
            while (iterator.hasNext()) {
                Pair pair1 = iterator.next();
                if (pair1.el0.equals(pair2.el0) && pair1.el1.equals(pair2.el1))
                    iterator.remove();
            }
        }
        return kernelData1;
    }
}
