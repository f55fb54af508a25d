/*
 * Names the Android GC log formats, picks the format of a log by scanning its opening lines, and
 * builds the matching AndroidGCLogParser subclass. A caller runs isAndroidGCLog on the raw lines
 * and then passes the result to getParser; NONE has no parser and makes getParser throw.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum AndroidGCLogType {
    DALVIK_LOG_PARSER, ART_LOG_PARSER, NONE;

    public static final String FREED = " freed ";
    public static final int FREED_LEN = FREED.length();
    public static final String PAUSED = " paused ";
    public static final int PAUSED_LEN = PAUSED.length();
    public static final String COMMA_SPACE = ", ";
    public static final String I_ART  = "I/art";
    public static final String LOS_OBJECTS = "LOS objects, ";

    /**
     * Errors are logged under AndroidGCLogParser's logger name, not under this enum's name.
     */
    private static final Logger s_logger = LogManager.getLogger(AndroidGCLogParser.class);

    public static final int MATCHING_LINE_COUNT = 5;
    public static final String ANDROID_PACKAGE = "package:com.google.android";
    public static final String BEGINING = "--- beginning of ";

    public static AndroidGCLogParser getParser(AndroidGCLogType type) {
        // A null type throws NullPointerException from the switch itself; NONE and any other value
        // throw IllegalArgumentException.
        switch (type) {
            case DALVIK_LOG_PARSER:
                return new DalvikGCLogParser();
            case ART_LOG_PARSER:    
                return new ARTGCLogParser();
            case NONE:
                throw new IllegalArgumentException("Unable to find Android Parser");
            default:
                throw new IllegalArgumentException("Unable to find Android Parser");
        }
    }

    public static AndroidGCLogType isAndroidGCLog(List<String> lines) {
        try {
            if (lines == null || lines.size() == 0) {
                return NONE;
            }
            boolean isAndroidLog = Boolean.FALSE;
            // Only the first 300 lines are inspected unless a logcat banner is found.
            int investigationLineCount = Math.min(lines.size(), 300);

            for (int counter = 0; counter < investigationLineCount; counter++) {
                String line = lines.get(counter);

                if (StringUtil.isValid(line) == false) {
                    continue;
                }

                // A '--- beginning of ' banner widens the window to 15000 lines so that GC lines
                // further down are still examined. Only the first banner does this; later banners
                // fall through to the GC-line test.
                if (isAndroidLog == false && checkAndroidLog(line)) {
                    investigationLineCount = 15000; //move further
                    isAndroidLog = Boolean.TRUE;
                    continue;
                }
                else if (isAndroidGCLogLine(line)) {
                    if (line.contains(LOS_OBJECTS)) {
                        return ART_LOG_PARSER;
                    }
                    else {
                        return DALVIK_LOG_PARSER;
                    }
                }
            }
        }
        catch (Exception e) {
            // Failures are logged and fall through to NONE, as does a scan that meets no GC line.
            s_logger.error("Failed in isAndroidGCLog() method: " + ExceptionUtil.getBriefDetails(e));
        }
        return NONE;
    }

    private static boolean checkAndroidLog(String logLine) {
        //Possible Android log line patterns
        //--------- beginning of main
        //--------- beginning of system
        //--------- beginning of crash
        //--------- beginning of events
        return logLine.contains(BEGINING);
    }
    
    /**
     * Both markers must appear, in either order; a null line throws NullPointerException.
     */
    public static boolean isAndroidGCLogLine(String logLine) {
        return (logLine.contains(FREED) && logLine.contains(PAUSED));
    }
}
