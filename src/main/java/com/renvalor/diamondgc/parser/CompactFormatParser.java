/*
 * Recognizes and parses a compact GC log format in which each collection is one line tagged ' YC '
 * or ' OC ', as in the sample lines kept in the comments below. isCompactGCLog checks the opening
 * lines for either tag. parse then classifies every line and hands YC and OC lines to
 * parseGCEvent, which reads the start->end (total) sizes through parseEventHeapSizeString, along
 * with the duration, any 'sum of pauses' value and the timestamp. parseGCEvent records YC lines as
 * YOUNG events and OC lines as FULL events, and adds them to the GCLog itself. Lines of other
 * kinds are ignored, and a failure on one line is logged without stopping the rest.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.fastthread.parser.HeapStatsParser;
import com.renvalor.util.ExceptionUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompactFormatParser {

    private static final Logger s_logger = LogManager.getLogger(CompactFormatParser.class);
    /**
     * Default size of the detection window in isCompactGCLog.
     */
    public static final int TOTAL_LINES_TO_INVESTIGATE = 100;

    /**
     * The surrounding spaces keep 'YC' from matching inside longer words.
     */
    public static final String YC = " YC ";
    //19.515 YC 39152->4984 (745472KB), 0.0521168 secs 1911196->1885710 (8313808KB), prom 1884512KB, rec 1L, sov 0.0 ms, @ 19.471-19.523, 0.0052483 cpu/wll, 0.0000000 cpu
    public static final String OC = " OC ";
    //145.551 OC 1381480->1007572 (2330624KB), 5.46 s, 5.46 s sum of pauses 4538 ms, CM: markDir 0.319 ms, 1381480(2330752)->1234271(2330752) 3281.706 ms, @ 2.319-2.775 145.016-145.563, 572 MarkStack Ovfl, 0.0000000 mdoio, 0.48 conc
    public static final String SUM_OF_PAUSES = "sum of pauses ";
    /**
     * End marker for the 'sum of pauses' value, which is written in milliseconds.
     */
    public static final String MS = " ms,";


    public static boolean isCompactGCLog(List<String> lines) {

        try {
            if (lines == null || lines.size() == 0) {
                return Boolean.FALSE;
            }

            int investigationLineCount = Math.min(lines.size(), TOTAL_LINES_TO_INVESTIGATE);

            for (int counter = 0; counter < investigationLineCount; counter++) {
                // Lines with 'application threads were stopped' don't use up the window: each one
                // extends the count by one, so up to 100 other lines are still checked.
                if (lines.get(counter).contains("application threads were stopped")) {
                    investigationLineCount++;
                    continue;
                }

                // A single line with ' YC ' or ' OC ' inside the window is enough to treat the log
                // as compact.
                if (lines.get(counter).indexOf(YC) != -1 || lines.get(counter).indexOf(OC) != -1) {                  
                    return Boolean.TRUE;
                }
            }

        } catch (Exception e) {
            // Failures are logged and answered with false.
            s_logger.error("Failed in is() method: " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    public enum LogLineType {
        YC, OC, OTHER;
    }

    public GCLog parse(List<String> lines, OtherParameters oParams) {
        if (lines == null || lines.size() == 0) {
            return null;
        }

        GCLog gcLog = new GCLog();
        gcLog.setOParams(oParams);
        gcLog.setParserType(GCParserType.CompactFormatParser);

        Iterator<String> iterator = lines.iterator();

        GCEvent gcEvent = null;
        String currentLine = null;

        while (iterator.hasNext()) {
            try {
                currentLine = iterator.next();

                LogLineType type = whatTypeOfLogLine(currentLine);

                switch (type) {
                    case YC:
                        // parseGCEvent adds the event to gcLog itself, so nothing comes back here.
                        parseGCEvent(gcLog, currentLine, YC);
                        break;
                    case OC:
                        parseGCEvent(gcLog, currentLine, OC);
                        break;
                    case OTHER:
                        // Lines of any other kind are passed over.
                        parseUnknownEvent();
                        break;
                    default:

                }

            } catch (Exception e) {
                // The failing line is logged, and the loop moves on.
                s_logger.error("Failed to parse the log line: " + currentLine);
                continue;
            }
        }

        return gcLog;

    }

    //19.515 YC 39152->4984 (745472KB), 0.0521168 secs 1911196->1885710 (8313808KB), prom 1884512KB, rec 1L, sov 0.0 ms, @ 19.471-19.523, 0.0052483 cpu/wll, 0.0000000 cpu
    //145.551 OC 1381480->1007572 (2330624KB), 5.46 s, 5.46 s sum of pauses 4538 ms, CM: markDir 0.319 ms, 1381480(2330752)->1234271(2330752) 3281.706 ms, @ 2.319-2.775 145.016-145.563, 572 MarkStack Ovfl, 0.0000000 mdoio, 0.48 conc
    public static void parseGCEvent(GCLog gcLog, String currentLine, String genType) {
        // The event is created before the try so that the validity check after the catch can see
        // whatever was filled in before a failure.
        GCEvent gcEvent = new GCEvent();

        try {
            if (genType == null) {
                return;
            }

            int genTypeIndex = currentLine.indexOf(genType);

            if (genTypeIndex == -1) {
                return;
            }

            int genStartIndex = genTypeIndex + genType.length();
            // The generation section ends at the first comma after the tag; for the YC sample it
            // is '39152->4984 (745472KB)'. Without a comma the index is -1 and substring throws.
            int genEndIndex = currentLine.indexOf(",", genStartIndex);
            String genEventString = currentLine.substring(genStartIndex, genEndIndex);

            EventHeapSize eventHeapSize = parseEventHeapSizeString(genEventString);

            GCTime gcTime = null;

            // This searches from the line start, so it finds the "), " after the heap total. For
            // the OC sample, "5.46" lies between it and " s, "; YC lines end it with " secs".
            int gcTimeStartIndex = currentLine.indexOf("), ");
            if (gcTimeStartIndex != -1) {
                gcTimeStartIndex += ("), ".length());
                int gcTimeEndIndex = currentLine.indexOf(" s, ", gcTimeStartIndex);
                if (gcTimeEndIndex == -1) {
                    gcTimeEndIndex = currentLine.indexOf(" secs", gcTimeStartIndex);
                }
                String time = currentLine.substring(gcTimeStartIndex, gcTimeEndIndex);
                // In the YC sample, no ' s, ' follows '(745472KB), ', so ' secs' ends the text and
                // the duration is 0.0521168; the OC sample gives 5.46.
                gcTime = new GCTime(Float.valueOf(time).floatValue());

                // Only the OC sample carries 'sum of pauses'; there '4538 ms,' becomes 4.538, the
                // same seconds unit as the duration. Lines without it get no stop-the-world time.
                int pauseTimeStartIndex = currentLine.indexOf(SUM_OF_PAUSES);
                if (pauseTimeStartIndex != -1) {
                    pauseTimeStartIndex += SUM_OF_PAUSES.length();
                    int pauseTimeEndIndex = currentLine.indexOf(MS, pauseTimeStartIndex);

                    if (pauseTimeEndIndex != -1) {
                        time = currentLine.substring(pauseTimeStartIndex, pauseTimeEndIndex);
                        gcTime.setSTWTime((Float.valueOf(time)) / 1000);
                    }
                }
            }

            GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.COMPACT, currentLine, gcLog);
            gcEvent.setWhen(when);

            gcEvent.setGcTime(gcTime);
            gcEvent.setOverallSize(eventHeapSize);

            // Any tag other than YC, meaning OC from parse, is recorded as FULL.
            if (genType.equals(YC)) {
                gcEvent.setGcEventType(GCEventType.YOUNG);
            } else {
                gcEvent.setGcEventType(GCEventType.FULL);
            }

        } catch (Exception e) {
            s_logger.error("Failed to parseGen: " + genType
                    + ", " + currentLine + ", " + ExceptionUtil.getBriefDetails(e));
        }

        // This runs after a caught failure too, so a partly filled event is added only if
        // isValidEvent accepts it; the early returns above skip this check entirely.
        if (GCEvent.isValidEvent(gcEvent)) {
            gcLog.addGCEvent(gcEvent);
        }

    }

    //5.441 YC 200768->80928 (1711808KB), 0.7087042 secs 24598816->24531648 (25600000KB), prom 24466336KB, rec 1L, sov 0.0 ms, @ 2.566-3.276, 0.0000000 cpu/wll, 0.7087042 cpu
    //0.170 OC 157248->133005 (1644800KB), 0.555 s, 0.555 s sum of pauses 411 ms, CM: markDir 0.253 ms, 157248(1653696)->136720(1653696) 140.855 ms, @ 0.039-0.198 0.037-0.193, 0.7087042 cpu/wll, 0.7087042 cpu
    //325436->209113 (1843200K), 0.0625715 secs] 325435->209113 [Times: user=0.00 sys=0.11, real=0.06 secs] 
    public static EventHeapSize parseEventHeapSizeString(String genEventString) {
        // The start size is everything before '->'; when '->' is missing, starSizeEndIndex is -1
        // and substring throws.
        int starSizeEndIndex = genEventString.indexOf("->");
        String startSizeString = genEventString.substring(0, starSizeEndIndex);

        long startSize = HeapStatsParser.getProcessedSizeInKB(withUnit(startSizeString));

        int endSizeStartIndex = starSizeEndIndex + ("->".length());
        // Both ' (' and ')' are searched from the start of the string, so the first bracketed
        // value is the total. YC sample: '39152->4984 (745472KB)' hands '39152K', '4984K' and
        // '745472KB' to getProcessedSizeInKB.
        int endSizeEndIndex = genEventString.indexOf(" (");
        String endSizeString = genEventString.substring(endSizeStartIndex, endSizeEndIndex);

        long endSize = HeapStatsParser.getProcessedSizeInKB(withUnit(endSizeString));

        int totalSizeStartIndex = endSizeEndIndex + (" (".length());
        int totalSizeEndIndex = genEventString.indexOf(")");
        String totalSizeString = genEventString.substring(totalSizeStartIndex, totalSizeEndIndex);

        long totalSize = HeapStatsParser.getProcessedSizeInKB(withUnit(totalSizeString));

        return new EventHeapSize(Long.valueOf(startSize), Long.valueOf(endSize), Long.valueOf(totalSize));

    }

    /**
     * Sizes written without a unit ("39152") are KB.
     */
    private static String withUnit(String size) {
        // A value ending in a letter, such as '745472KB', passes through unchanged; an empty value
        // makes charAt(-1) throw StringIndexOutOfBoundsException.
        return Character.isDigit(size.charAt(size.length() - 1)) ? size + "K" : size;
    }

    private void parseUnknownEvent() {
    }

    /**
     * YC is tested first, so a line containing both tags counts as YC; being protected, this
     * method can be overridden by subclasses.
     */
    protected LogLineType whatTypeOfLogLine(String currentLine) {
        if (currentLine.indexOf(YC) > -1) {
            return LogLineType.YC;
        } else if (currentLine.indexOf(OC) > -1) {
            return LogLineType.OC;
        } else {
            return LogLineType.OTHER;
        }
    }

}
