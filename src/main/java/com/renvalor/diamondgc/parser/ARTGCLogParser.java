/*
 * Extracts heap sizes and GC times from Android ART garbage-collection log lines, supplying the
 * two hooks that AndroidGCLogParser.parseAndroidGCLogLine calls for each line holding ' freed '
 * and ' paused '. parseEventHeapSize adds the bracketed freed sizes found after ' freed ' and
 * after 'AllocSpace objects, ' to the alive size that follows ' free, ', and uses that sum as the
 * start size. parseGCTime prefers the ' total ' time over the pause time as the duration. Neither
 * method keeps state, and both log failures and return null instead of throwing.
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

public class ARTGCLogParser extends AndroidGCLogParser {

    private static final Logger s_logger = LogManager.getLogger(ARTGCLogParser.class);

    public ARTGCLogParser() {
        super();
    }

    /**
     * Marker before the alive/allocated pair, such as ' 46% free, 1257KB/6452KB, ' in the sample
     * below; its length is how far plough skips past it.
     */
    public static final String FREE_COMMA_SPACE = " free, ";
    public static final int FREE_COMMA_SPACE_LEN = FREE_COMMA_SPACE.length();
    public static final String FREE = " free ";

    @Override
    public EventHeapSize parseEventHeapSize(String currentLine, int freedIndex) {
        try {
            ValueBytes smallObjects;
            float smallFreedObjectsInKB = 0;
            // The caller in AndroidGCLogParser only reaches this hook after finding ' freed ', so
            // this branch normally runs; with -1 the small freed size stays 0.
            if (freedIndex != -1) {

                //Sample text:
                //(431KB/8053KB, paused 3.634ms) 47399 objects, 1 large objects, 22440KB/27225KB LOS objects, 46% free, 1257KB/6452KB, paused 1.424ms total 10.240ms
                String smallFreedObjectsSubString = currentLine.substring(freedIndex);
                // Starting the search at freedIndex skips any '(' earlier in the line, so the text
                // inside the next parentheses is the freed byte count with its unit.
                String smallFreedObjectsString = ParserUtil.plough(smallFreedObjectsSubString, "(", 1, ")");
                smallObjects = BytesFormatter.extractValueBytes(smallFreedObjectsString);
                smallFreedObjectsInKB = BytesFormatter.convertToKB(smallObjects.getValue(), smallObjects.getFormat());
            }

            float largeFreedObjectsInKB = 0;
            //Check for large objects: their freed size follows the AllocSpace objects count
            int allocatedSpaceObjectsIndex = currentLine.indexOf("AllocSpace objects, ");
            // Lines lacking 'AllocSpace objects, ' contribute no large freed size.
            if (allocatedSpaceObjectsIndex != -1) {
                String largeFreedObjectsSubString = currentLine.substring(allocatedSpaceObjectsIndex);
                String largeFreedObjectsString = ParserUtil.plough(largeFreedObjectsSubString, "(", 1, ")");
                ValueBytes largeObjects = BytesFormatter.extractValueBytes(largeFreedObjectsString);
                largeFreedObjectsInKB = BytesFormatter.convertToKB(largeObjects.getValue(), largeObjects.getFormat());
            }

            //First or second section text
            //Sample Text
            //(18677KB LOS objects, 12% free, 1KB/18677KB, paused 6.885ms) 344043 objects, 0 large objects, 3281KB/22469KB LOS objects, 64% free, 21531KB/60259KB, paused 394.229ms
            String aliveAllocatedString = ParserUtil.plough(currentLine, FREE_COMMA_SPACE, FREE_COMMA_SPACE_LEN, ", ");
            String aliveString = aliveAllocatedString.split("/")[0];
            // A value without '/' makes index 1 throw, and the catch below turns that into a null
            // result.
            String allocatedString = aliveAllocatedString.split("/")[1];
            //alive = "1KB";
            ValueBytes alive = BytesFormatter.extractValueBytes(aliveString);
            float aliveInKB = BytesFormatter.convertToKB(alive.getValue(), alive.getFormat());
            //allocated = "18677KB"
            ValueBytes allocated = BytesFormatter.extractValueBytes(allocatedString);
            float allocatedInKB = BytesFormatter.convertToKB(allocated.getValue(), allocated.getFormat());

            float freedInKB = smallFreedObjectsInKB + largeFreedObjectsInKB;

            // The line reports only what was freed and what remains, so the start size is freed
            // plus alive. Example: (7000KB) after ' freed ', (416KB) after 'AllocSpace objects, '
            // and ' free, 25000KB/38000KB, ' give start 32416, end 25000 and allocated 38000. Each
            // part is cast to long separately, so fractional KB are dropped before adding.
            return new EventHeapSize(Long.valueOf((long) freedInKB + (long) aliveInKB), Long.valueOf((long) aliveInKB), Long.valueOf((long) allocatedInKB));

        } catch (Exception e) {
            // The null result is stored on the event unchanged by parseAndroidGCLogLine.
            s_logger.error("Failed to parseEventHeapSize: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static final int FREE_LEN = " free ".length();
    public static final String SPACE = " ";
    public static final String TOTAL = " total ";
    public static final int TOTAL_LEN = TOTAL.length();

    @Override
    public GCTime parseGCTime(String currentLine) {
        try {
            // Takes the pause duration text after ' paused ', up to the next space.
            String pausedString = ParserUtil.plough(currentLine, AndroidGCLogType.PAUSED, AndroidGCLogType.PAUSED_LEN, SPACE);

            Float pauseTime = DataFormatter.parseTimeWithPlusSign(pausedString);

            // The total time text follows ' total ', which is the last field in the sample lines.
            String totalTimeString = ParserUtil.plough(currentLine, TOTAL, TOTAL_LEN);
            Float totalTime = DataFormatter.parseTime(totalTimeString);

            GCTime gcTime = new GCTime();
            // Total time wins when it parses; otherwise the pause time stands in as the duration,
            // and if neither parses, the default GCTime is kept.
            if (totalTime != null) {
                gcTime = new GCTime(totalTime.floatValue());
            } else if (pauseTime != null) {
                gcTime = new GCTime(pauseTime.floatValue());
            }

            // Stop-the-world time is always the pause value, even when the total is used as the
            // duration, and it receives null when the pause did not parse.
            gcTime.setSTWTime(pauseTime);
            return gcTime;

        } catch (Exception e) {
            s_logger.error("Failed to parseGCTime: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

}
