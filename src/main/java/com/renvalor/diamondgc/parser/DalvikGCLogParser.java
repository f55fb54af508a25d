/*
 * Parses the heap-size and timing parts of one Dalvik GC log line, building on the Android GC
 * parser it extends. Sizes come from the " freed " and " free " fields, each converted to KB
 * through BytesFormatter, and times come from the " paused " and " total " fields. Both methods
 * log any exception and return null, so a malformed line yields null rather than a thrown error.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DalvikGCLogParser extends AndroidGCLogParser {
    
    private static final Logger s_logger = LogManager.getLogger(DalvikGCLogParser.class);
    
    @Override
    public EventHeapSize parseEventHeapSize(String currentLine, int freedIndex) {
        try {
            String freedString = ParserUtil.plough(currentLine, " freed ", AndroidGCLogType.FREED_LEN, ", ");
            String aliveAllocatedString = ParserUtil.plough(currentLine, FREE, FREE_LEN, ", ");

            // The " free " field holds two sizes split by "/", the first taken as alive and the
            // second as allocated; without a "/" the [1] lookup throws, and the catch below
            // returns null.
            String aliveString = aliveAllocatedString.split("/")[0];
            String allocatedString = aliveAllocatedString.split("/")[1];
            
            ValueBytes alive = BytesFormatter.extractValueBytes(aliveString);
            float aliveInKB = BytesFormatter.convertToKB(alive.getValue(), alive.getFormat());
            
            ValueBytes allocated = BytesFormatter.extractValueBytes(allocatedString);
            float allocatedInKB = BytesFormatter.convertToKB(allocated.getValue(), allocated.getFormat());
            
            ValueBytes freed = BytesFormatter.extractValueBytes(freedString);
            float freedInKB = BytesFormatter.convertToKB(freed.getValue(), freed.getFormat());
            
            // The first argument is freed plus alive, the second alive and the third allocated;
            // each KB float is truncated to long before the sum, so 1.5 KB freed and 2.5 KB alive
            // give 1 + 2 = 3, not 4.
            return new EventHeapSize((long) freedInKB + (long) aliveInKB, (long) aliveInKB, (long) allocatedInKB);
            
        } catch (Exception e) {
            s_logger.error("Failed to parseEventHeapSize: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
    
    /**
     * Each marker is paired with a length derived from the string itself, so the two values passed
     * to ParserUtil.plough always agree.
     */
    public static final String FREE = " free ";
    public static final int FREE_LEN = FREE.length();
    public static final String TOTAL = " total ";
    public static final int TOTAL_LEN = TOTAL.length();
    
    @Override
    public GCTime parseGCTime(String currentLine) {
        try {
            String pausedString = ParserUtil.plough(currentLine, " paused ", AndroidGCLogType.PAUSED_LEN, ", ");
            Float pauseTime = DataFormatter.parseTimeWithPlusSign(pausedString);
            
            String totalTimeString = ParserUtil.plough(currentLine, TOTAL, TOTAL_LEN, ", ");
            Float totalTime = DataFormatter.parseTime(totalTimeString);
            
            GCTime gcTime = new GCTime();
            // Total time is preferred; the pause is used only when no total parsed, and with
            // neither the no-argument GCTime is kept.
            if (totalTime != null) {
                gcTime = new GCTime(totalTime);
            } else if (pauseTime != null) {
                gcTime = new GCTime(pauseTime);
            }
            // The stop-the-world time comes from the pause whichever value built the GCTime, and
            // may be null.
            gcTime.setSTWTime(pauseTime);
            
            return gcTime;
        } catch (Exception e) {
            s_logger.error("Failed to parseGCTime: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
}
