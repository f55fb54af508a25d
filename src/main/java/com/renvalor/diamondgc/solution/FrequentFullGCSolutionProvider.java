package com.renvalor.diamondgc.solution;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Look for Full GC's that have not met memory reduction requirements <br>
 * (a reduction below 20%, counted more than 3 times) <br>
 * Provide output explained by constraints <br>
 */
public class FrequentFullGCSolutionProvider implements DiamondSolutionProvider {

    private static final Logger s_logger = LogManager.getLogger(FrequentFullGCSolutionProvider.class);

    public static final int MIN_REDUCTION_PERCENTAGE = 20;
    public static final int NUM_TIMES = 3;

    /**
     * Go through all full GC's. <br>
     * If a Full GC event memory reduction is less than minimum expectation <br>
     * increment the minimum expectation count. <br>
     * If the minimum expectation count is greater than 3, <br>
     * add the solution type based on the gen type <br>
     */
    @Override
    public List<Solution> solution(GCLog gcLog) {
        if (gcLog == null) {
            return null;
        }
        // A null log or null event list yields null, not an empty list.
        List<GCEvent> gcEvents = gcLog.getGcEvents();
        if (gcEvents == null) {
            return null;
        }
        List<Solution> solutions = new ArrayList<>();
        try {
            int oldGenReductionNotMeetingExpectation = 0;
            int permGenReductionNotMeetingExpectation = 0;
            // Shared by both generations and reassigned before each comparison.
            float reducedPercent;

            for (GCEvent gcEvent : gcEvents) {
                // Only FULL events are counted. Other event types never affect the result.
                if (gcEvent.getGcEventType() != GCEventType.FULL) {
                    continue;
                }
                EventHeapSize oldGenSize = gcEvent.getOldGenSize();
                if (oldGenSize != null) {
                    long oldGenReduction = oldGenSize.getStartHeapSize() - oldGenSize.getEndHeapSize();
                    // Example: start 1000, end 900 gives 10%, which is below 20 and is counted. If
                    // the end size exceeds the start, the reduction is negative and also counted.
                    reducedPercent = DataFormatter.percentage(oldGenReduction, oldGenSize.getStartHeapSize());
                    if (reducedPercent < MIN_REDUCTION_PERCENTAGE) {
                        oldGenReductionNotMeetingExpectation++;
                    }
                }

                EventHeapSize permGenSize = gcEvent.getPermGenSize();
                if (permGenSize != null) {
                    long permGenReduction = permGenSize.getStartHeapSize() - permGenSize.getEndHeapSize();
                    reducedPercent = DataFormatter.percentage(permGenReduction, permGenSize.getStartHeapSize());
                    if (reducedPercent < MIN_REDUCTION_PERCENTAGE) {
                        permGenReductionNotMeetingExpectation++;
                    }
                }
            }

            // When no full GC fell short, the result is null rather than an empty list.
            if (oldGenReductionNotMeetingExpectation == 0 && permGenReductionNotMeetingExpectation == 0) {
                return null;
            }

            // The comparison is strict, so a generation needs at least four shortfalls (NUM_TIMES
            // + 1).
            if (oldGenReductionNotMeetingExpectation > NUM_TIMES) {
                solutions.add(Solution.INC_OLD_GEN);
            }

            if (permGenReductionNotMeetingExpectation > NUM_TIMES) {
                solutions.add(Solution.INC_PERM_GEN);
            }

            // Heap dump analysis is suggested only when some shortfall occurred but neither
            // generation passed the count. Example: two old-gen shortfalls and no perm-gen ones.
            if (solutions.size() == 0) {
                solutions.add(Solution.HEAP_DUMP_ANALYSIS);
            }

            return solutions;

        } catch (Exception e) {
            // Any failure is logged and the method returns null.
            s_logger.error("FrequentFullGCSolutionProvider failed because of: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

}
