/*
 * Turns a list of Android logcat lines into a GCLog of events, leaving the format-specific heap
 * and time parsing to subclasses. parse skips any line lacking ' freed ' or ' paused ', builds a
 * GCEvent through parseAndroidGCLogLine and keeps only the events GCEvent.isValidEvent accepts.
 * parseAndroidGCLogLine combines the collector name found before ' freed ', the subclass's
 * parseGCTime and parseEventHeapSize results, and an ANDROID timestamp. Instances hold no state
 * between lines.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AndroidGCLogParser {

    private static final Logger s_logger = LogManager.getLogger(AndroidGCLogParser.class);

    public GCLog parse(List<String> lines, OtherParameters oParams) {
        // Null or empty input yields no GCLog at all, rather than an empty one.
        if (lines == null || lines.size() == 0) {
            return null;
        }

        GCLog gcLog = new GCLog();
        gcLog.setOParams(oParams);
        gcLog.setAndroidGCLog(Boolean.TRUE);
        gcLog.setParserType(GCParserType.AndroidGCLogParser);

        Iterator<String> iterator = lines.iterator();

        GCEvent gcEvent = new GCEvent();
        String currentLine = null;

        while (iterator.hasNext()) {
            try {
                currentLine = iterator.next();

                // A quick filter before parsing: only lines holding both ' freed ' and ' paused '
                // count as GC lines.
                boolean validLine = AndroidGCLogType.isAndroidGCLogLine(currentLine);
                if (validLine == false) {
                    continue;
                }

                gcEvent = parseAndroidGCLogLine(currentLine);

                // Events are kept only when isValidEvent accepts them, so lines whose parts failed
                // to parse can be dropped here.
                if (GCEvent.isValidEvent(gcEvent)) {
                    gcLog.addGCEvent(gcEvent);
                }

            } catch (Exception e) {
                // A failure on one line is logged together with that line, and parsing continues
                // with the next line.
                s_logger.error("Failed to parse the log line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
            }
        }

        return gcLog;
    }

    public GCEvent parseAndroidGCLogLine(String currentLine) {
        int freedIndex = currentLine.indexOf(AndroidGCLogType.FREED);
        int pausedIndex = currentLine.indexOf(AndroidGCLogType.PAUSED);

        // This repeats the filter used by parse, so a direct call on a non-GC line returns null
        // instead of reaching the hooks.
        if (freedIndex == -1 || pausedIndex == -1) {
            return null;
        }

        String eventType = parseEventType(currentLine, freedIndex);

        GCTime gcTime = parseGCTime(currentLine);

        // Both hooks belong to the subclass; the ART version returns null on failure, and that
        // null is set on the event unchanged.
        EventHeapSize overallSize = parseEventHeapSize(currentLine, freedIndex);

        GCEventCalendar eventCalendar = UniversalTimestampParser.parse(TimestampType.ANDROID, currentLine, null);

        GCEvent gcEvent = new GCEvent();

        gcEvent.setOverallSize(overallSize);
        gcEvent.setGcTime(gcTime);
        gcEvent.setAndroidGCType(eventType);
        gcEvent.setWhen(eventCalendar);

        return gcEvent;
    }

    public abstract GCTime parseGCTime(String currentLine);

    public abstract EventHeapSize parseEventHeapSize(String currentLine, int freedIndex);

    /**
     * Returns the collector name before ' freed ' by walking backward to the nearest ':' and
     * trimming what lies between them. Example: 'I/art: Explicit concurrent mark sweep GC freed
     * ...' gives 'Explicit concurrent mark sweep GC'.
     */
    private static String parseEventType(String currentLine, int freedIndex) {
        try {
            int startIndex = freedIndex;
            Character currentChar = ' ';

            do {
                startIndex--;
                currentChar = currentLine.charAt(startIndex);
                // Reaching index 0 without a ':' returns the whole prefix untrimmed; because this
                // check follows charAt, a ':' at index 0 also ends up here. With freedIndex 0, the
                // first charAt(-1) throws and the catch returns null.
                if (startIndex == 0) {
                    return currentLine.substring(0, freedIndex);
                }
            } while (currentChar != ':');

            return currentLine.substring(startIndex + 1, freedIndex).trim();

        } catch (Exception e) {
            s_logger.error("Failed to extractEventType: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
}
