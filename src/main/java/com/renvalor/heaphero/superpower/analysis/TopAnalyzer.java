package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the analysis phases over a heap and collects the results in a
 * {@link HeapStats}.
 */
public class TopAnalyzer {

    private final static Logger s_logger = LogManager.getLogger(TopAnalyzer.class);

    private final Heap heap;
    private final Flags flags;
    private LinearScanner linearScanner;
    private ObjGraphScanner objGraphScanner;
    /**
     * The phase is 0 before analyze starts, then 1 and 2. Phase III does not change it.
     */
    private int phase;

    public TopAnalyzer(Heap heap, Flags flags) {
        this.heap = heap;
        this.flags = flags;
    }

    public HeapStats analyze() {
        HeapStats heapStats = new HeapStats(heap);
        heapStats.flags = flags;
        // Phase I : Linear scan to gather flat stats and duplicates
        try {
            phase = 1;
            linearScanner = new LinearScanner(heap, heapStats, flags);
            linearScanner.gatherFlatStatsAndDetectDuplicates();
        } catch (Exception e) {
            s_logger.error("Failed to do Linear Scan: " + ExceptionUtil.getDetails(e));
        }
        // Phase II : Object Graph scan to detect other problems
        try {
            // The phase is set before the linear scanner is released. Phase 2 progress never reads
            // linearScanner, so dropping it does not affect reporting.
            phase = 2;
            linearScanner = null; // release linear scanner after using it
            objGraphScanner = new ObjGraphScanner(heap, heapStats, flags);
            objGraphScanner.scanObjGraph();
        } catch (Exception e) {
            s_logger.error("Failed to do Object Graph Scan: " + ExceptionUtil.getDetails(e));
        }
        // Phase III : Heap size check
        HeapConfigAnalyzer hsa = new HeapConfigAnalyzer(heapStats);
        try {
            hsa.checkHeapSize();
        } catch (Exception e) {
            s_logger.error("Failed to do hsa.checkHeapSize(): " + ExceptionUtil.getDetails(e));
        }
        return heapStats;
    }

    /**
     * Return percentage of analysis completed as a number between 0 and 100.
     * Uses a simple estimate of relative times taken by Phase 1/2.
     */
    public int getProgressPercentage() {
        synchronized (this) {
            final int phaseLocal = phase;
            switch (phaseLocal) {
                case 0: { // not yet started
                    return 0;
                }
                case 1: {
                    final LinearScanner lsLocal = linearScanner;
                    if (lsLocal == null) {
                        return 0;
                    } else {
                        // The linear scan is weighted as the first third. For example, 60 percent
                        // scanned reports 20.
                        return lsLocal.getProgressPercentage()/3;
                    }
                }
                case 2: {
                    final ObjGraphScanner ogsLocal = objGraphScanner;
                    if (ogsLocal == null) {
                        // Phase 2 has been entered, but the scanner is not yet built.
                        return 33; // just phase 1 share;
                    } else {
                        // The graph scan fills the remaining two thirds. For example, 50 percent
                        // reports 33 + 33 = 66, and completion reports 99, never 100.
                        return 33 + (ogsLocal.getProgressPercentage()*2)/3;
                    }
                }
                default: {
                    // Only phases 0 to 2 are ever assigned, so this branch signals an unexpected
                    // value.
                    throw new RuntimeException("Unknown phase " + phaseLocal);
                }
            }
        }
    }

    public ObjGraphScanner getObjGraphScanner() {
        // This is null until Phase II has begun constructing the scanner, and it stays null if the
        // constructor throws.
        return objGraphScanner;
    }

}
