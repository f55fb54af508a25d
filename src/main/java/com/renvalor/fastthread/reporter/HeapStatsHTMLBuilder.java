/*
 * Turns JVM memory-pool sizes into HTML table rows, each showing a current size and a peak size
 * formatted by BytesFormatter. isHeapInfoAvailable tells whether there is anything to show.
 * toHeapStatsContent writes one row per non-zero pool. For perm gen and for metaspace it also
 * writes a Total row that adds that pool to the heap size from getHeapSize or getPeakHeapSize.
 * Failures are logged and give an empty string.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapStatsHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(HeapStatsHTMLBuilder.class);

    public static boolean isHeapInfoAvailable(JVMHeapStats heapStats) {
        if(heapStats == null) {
            return Boolean.FALSE;
        }
        
        // Heap info counts as available when any one of the young, old, perm or metaspace sizes is
        // non-zero. The overall size is not checked here.
        if(heapStats.getYoungGenSize().longValue() == 0 &&
                heapStats.getOldGenSize().longValue() == 0 &&
                heapStats.getPermGenSize().longValue() == 0 &&
                heapStats.getMetaSpaceSize().longValue() == 0) {
            return Boolean.FALSE;
        }
        
        return Boolean.TRUE;
    }
    
    public static String toHeapStatsContent(JVMHeapStats heapStats){
        try {
            StringBuilder builder = new StringBuilder();
            if(heapStats == null){
                return "";
            }
            // The Long getters are unboxed for these comparisons, so a null size raises an
            // exception, which the catch turns into an empty string.
            if(heapStats.getYoungGenSize() > 0){
                builder
                    .append("<tr><td>").append("Young Generation <br/>")
                    .append("</td><td align='center'>").append(BytesFormatter.toString(heapStats.getYoungGenSize().longValue()))
                    .append("</td><td align='center'>").append(BytesFormatter.toString(heapStats.getPeakYoungGenSize().longValue())).append("</td>")
                    .append("</tr>");
            }
            if(heapStats.getOldGenSize() > 0){
                builder
                .append("<tr><td>").append("Old Generation <br/>")
                .append("</td><td align='center'>").append(BytesFormatter.toString(heapStats.getOldGenSize().longValue()))
                .append("</td><td align='center'>").append(BytesFormatter.toString(heapStats.getPeakOldGenSize().longValue())).append("</td>")
                .append("</tr>");
            }
            // When only an overall heap size is known, one combined row takes the place of the
            // separate young and old rows.
            if(heapStats.getYoungGenSize().longValue() == 0 && 
                    heapStats.getOldGenSize().longValue() == 0 && 
                        heapStats.getOverallSize() > 0){
                builder
                .append("<tr><td>").append("Young + Old Gen <br/>")
                .append("</td><td align='center'>").append(BytesFormatter.toString(heapStats.getOverallSize().longValue()))
                .append("</td><td align='center'>").append(BytesFormatter.toString(heapStats.getPeakOverallSize().longValue())).append("</td>")
                .append("</tr>");
            }
            if(heapStats.getPermGenSize() > 0){
                builder.append("<tr><td>Perm Generation <br/>")
                    .append("</td><td align='center'>").append(BytesFormatter.toString(heapStats.getPermGenSize().longValue()))
                    .append("</td><td align='center'>").append(BytesFormatter.toString(heapStats.getPeakPermGenSize().longValue())).append("</td>")
                    .append("</tr>");
                
                // Example: young 256 MB, old 768 MB, no overall size and perm 64 MB give a bold
                // total of 1088 MB. The peak column adds the peak values the same way.
                builder.append("<tr><td style=\"font-weight: bold;\">Total <br/>")
                    .append("</td><td align='center' style=\"font-weight: bold;\">").append(BytesFormatter.toString(getHeapSize(heapStats).longValue() + heapStats.getPermGenSize().longValue()))
                    .append("</td><td align='center' style=\"font-weight: bold;\">").append(BytesFormatter.toString(getPeakHeapSize(heapStats).longValue() + heapStats.getPeakPermGenSize().longValue())).append("</td>")
                    .append("</tr>");
            }

            if(heapStats.getMetaSpaceSize() > 0){
                builder.append("<tr><td>Meta Space <br/>")
                    .append("</td><td align='center'>").append(BytesFormatter.toString(heapStats.getMetaSpaceSize().longValue()))
                    .append("</td><td align='center'>").append(BytesFormatter.toString(heapStats.getPeakMetaSpaceSize().longValue())).append("</td>")
                    .append("</tr>");
                
                // If both perm gen and metaspace are non-zero, two Total rows are written, one per
                // pool, and each adds only its own pool to the heap size.
                builder.append("<tr><td>Total <br/>")
                    .append("</td><td align='center'>").append(BytesFormatter.toString(getHeapSize(heapStats).longValue() + heapStats.getMetaSpaceSize().longValue()))
                    .append("</td><td align='center'>").append(BytesFormatter.toString(getPeakHeapSize(heapStats).longValue() + heapStats.getPeakMetaSpaceSize().longValue())).append("</td>")
                    .append("</tr>");
            }
       
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build JVM Heap Size HTML" + ExceptionUtil.getDetails(e));
            return "";
        }
    }
    /**
     * Uses the reported overall size, and falls back to young plus old only when the overall size
     * is zero.
     */
    public static Long getHeapSize(JVMHeapStats heapStats){
        if(heapStats.getOverallSize() != 0){
            return heapStats.getOverallSize();
        }
        return (heapStats.getYoungGenSize() + heapStats.getOldGenSize());
    }

    /**
     * Peak counterpart of getHeapSize, with the same fallback rule.
     */
    public static Long getPeakHeapSize(JVMHeapStats heapStats){
        if(heapStats.getPeakOverallSize() != 0){
            return heapStats.getPeakOverallSize();
        }
        return (heapStats.getPeakYoungGenSize() + heapStats.getPeakOldGenSize());
    }
}
