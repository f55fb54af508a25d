/*
 * Turns a list of GC log lines into a GCLog by trying format detectors in a fixed order and
 * keeping the first parser result that holds at least one event. Most matches first run the lines
 * through PreParser for that format, and the reassigned lines carry into later checks when that
 * parser finds nothing. When no format wins, each line goes to a fresh GCLineParser. A finally
 * block then marks parsing complete, checks the parse rate, sorts the events and runs PostParser
 * on whichever result is returned.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.TechnicalOppurtunity;
import com.renvalor.framework.api.NoLineBreaksValidator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipselabs.garbagecat.Main;

public class DiamondGCParserOrchestrator {
    
    private static final Logger s_logger = LogManager.getLogger(DiamondGCParserOrchestrator.class);
    public static final int TOTAL_LINES_TO_INVESTIGATE = 300;
    /**
     * Percent of events per line at or below which a low-event warning is logged; G1 logs have
     * their own limit, set to the same value as the general one.
     */
    public static final int THRESHOLD_PERCENTAGE = 1;
    public static final int G1_THRESHOLD_PERCENTAGE = 1;
    
    /**
     * The shorter overloads pass null for the time filter and the extra parameters.
     */
    public GCLog parse(List<String> lines) {
        return parse(lines, null, null);
    }
    
    
    public GCLog parse(List<String> lines, TimeFilterInput tf) {
        return parse(lines, tf, null);
    }

    /**
     * Lines may be null, which returns an empty GCLog carrying oParams without running any
     * detector or the finally block.
     */
    public GCLog parse(List<String> lines, TimeFilterInput tf, OtherParameters oParams) {
        long startTime = System.currentTimeMillis();
        GCLog gcLog = new GCLog();
        gcLog.setOParams(oParams);

        if (lines == null) {
            return gcLog;
        }
        
        // Input whose line breaks were lost is rejected with an IllegalStateException before
        // parsing, rather than returning an empty log.
        if (NoLineBreaksValidator.isNoLineBreaks(lines)) {
            s_logger.info("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
            throw new IllegalStateException("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
        }
        
        try {
            // Zing detection works on the raw lines with no PreParser step, and its parser builds
            // a new GCLog, so oParams is set on it again.
            ZingGCLogType zingGCLogType = ZingGCLogType.isZingGCLog(lines);
            if(zingGCLogType != ZingGCLogType.NONE) {
                s_logger.info(zingGCLogType + " will be used");
                IZingGCParser parser = ZingGCLogType.getParser(zingGCLogType);
                gcLog = parser.parse(lines);
                gcLog.setOParams(oParams);
                
                // A null or empty event list does not count as a match; control falls through to
                // the next detector with gcLog still holding this attempt.
                if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
                    return gcLog;
                }
            }

            if (G1GCParser.isG1GCLog(lines)) {
                    s_logger.info("G1GCParser will be used");
                    // The lines are replaced by the G1 pre-parsed list filtered by tf; later
                    // detectors and the percentage in the finally block see this list, not the
                    // input.
                    lines = PreParser.parse(lines, GCParserType.G1GCParser, tf);
                    G1GCParser parser = new G1GCParser();
                    gcLog = parser.parse(lines, oParams);

                    if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
                        return gcLog;
                    }
            }
            
            if (UniqueCMSParser.isUniqueCMSGCLog(lines)) {
                s_logger.info("UniqueCMSParser will be used");
                lines = PreParser.parse(lines, GCParserType.UniqueCMSParser, tf);
                UniqueCMSParser parser = new UniqueCMSParser();
                gcLog = parser.parse(lines, oParams);
                
                if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
                    return gcLog;
                }
            }

            if (CompactFormatParser.isCompactGCLog(lines)) {
                s_logger.info("CompactFormatParser will be used");
                lines = PreParser.parse(lines, GCParserType.CompactFormatParser, tf);
                CompactFormatParser parser = new CompactFormatParser();
                gcLog = parser.parse(lines, oParams);
                
                if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
                    return gcLog;
                }
            }

            if (IBMGCParser.isIBMGCLog(lines)) {
                s_logger.info("IBMGCParser will be used");
                lines = PreParser.parse(lines, GCParserType.IBMGCParser, tf);
                IBMGCParser parser = new IBMGCParser();
                gcLog = parser.parse(lines, oParams);

                if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
                    return gcLog;
                }
            }
            
            if (IBMOldGCParser.isIBMOldGCLog(lines)) {
                s_logger.info("IBM Old GC Parser will be used");
                lines = PreParser.parse(lines, GCParserType.IBMOldGCParser, tf);
                IBMOldGCParser parser = new IBMOldGCParser();
                gcLog = parser.parse(lines, oParams);

                if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
                    return gcLog;
                }
            }
            
            Java9GCLogType java9GCLogType = Java9GCLogType.isJava9GCLog(lines);
            if(java9GCLogType != Java9GCLogType.NONE) {
                s_logger.info(java9GCLogType + " will be used");
                Java9GCParser parser = Java9GCLogType.getParser(java9GCLogType);
                // The PreParser type is looked up from the parser's class name, since the concrete
                // Java9GCParser depends on the detected log type.
                lines = PreParser.parse(lines, GCParserType.getParserType(parser.getClass().getName()), tf);
                final String parserName = parser.getClass().getName();
                gcLog = parser.parse(lines, oParams);
                // Unified logging is flagged before the event check, so the flag stays on this
                // object even when the attempt is not returned here.
                gcLog.setUnifiedGCLog(Boolean.TRUE);
                
                if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
                    return gcLog;
                }
            }           
            
            if (HPGCParser.isHPGCLog(lines)) {
                s_logger.info("HP GC Parser will be used");
                lines = PreParser.parse(lines, GCParserType.HPGCParser, tf);
                HPGCParser parser = new HPGCParser();
                gcLog = parser.parse(lines, oParams);

                if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
                    return gcLog;
                }
            }
            
            AndroidGCLogType androidGCLogType = AndroidGCLogType.isAndroidGCLog(lines);
            
            if(androidGCLogType != AndroidGCLogType.NONE) {
                s_logger.info("Android Parser will be used");
                lines = PreParser.parse(lines, GCParserType.AndroidGCLogParser, tf);
                // The detected Android log type selects which AndroidGCLogParser does the parsing.
                AndroidGCLogParser androidParser = AndroidGCLogType.getParser(androidGCLogType);
                gcLog = androidParser.parse(lines, oParams);
                if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
                    return gcLog;
                }
            }
            
            // jstat data is parsed from the lines as they stand, with no PreParser step.
            if (JStatParser.isJStatData(lines)) {
                s_logger.info("Using JStatParser");
                JStatParser parser = new JStatParser();
                gcLog = parser.parse(lines, oParams);

                if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
                    return gcLog;
                }
            }
            
            // No detector produced events, so each line is parsed into the current gcLog, which
            // may be the empty log left by an earlier attempt rather than the fresh one.
            s_logger.info("Global Line Parser will be used");
            lines = PreParser.parse(lines, GCParserType.GCLineParser, tf);
            // The peeking iterator is handed to the line parser, so it can look at or advance past
            // following lines; the loop resumes after whatever was taken.
            PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
            String currentLine = null;
            boolean isAtleaseOneLineParsed = Boolean.FALSE;
            while (iterator.hasNext()) {
                currentLine = iterator.next();
                try {
                    // A new GCLineParser per line means no parser state carries between lines
                    // beyond what is stored in gcLog.
                    boolean isParsed = new GCLineParser().parse(currentLine, iterator, gcLog);
                    if (isParsed) {
                        isAtleaseOneLineParsed = Boolean.TRUE;
                    }
                } catch (Exception | StackOverflowError exception) {
                    s_logger.error("Failed to parse the line: " + currentLine + "," + ExceptionUtil.getBriefDetails(exception));
                }
            }
            
            // Finding no parsable line is only logged; the empty gcLog still goes through the
            // finally steps and is returned.
            if (!isAtleaseOneLineParsed) {
                s_logger.info("Unable to parse any line in the log file. Please check format of the GC log file. file location");
            }
        } finally {
            // Runs on every exit from the try, including each early return and any escaping
            // exception, so every returned GCLog is marked complete, sorted and post-parsed.
            gcLog.setParsingComplete(Boolean.TRUE);
            
            int numberOfEvents = (gcLog.getGcEvents() != null ? gcLog.getGcEvents().size() : 0);
            
            // Measured against the current lines, which may be a pre-parsed list rather than the
            // input.
            int percentage = GCUtil.percentage(numberOfEvents, lines.size());
            
            // Only a log message; a low rate does not change the returned result.
            if ((!gcLog.isG1GCLog() && percentage <= THRESHOLD_PERCENTAGE) || ((gcLog.isG1GCLog() && percentage <= G1_THRESHOLD_PERCENTAGE))) {
                s_logger.error(TechnicalOppurtunity.LESS_EVENTS.logMessage() + ", parse percentage: " + percentage + "%");
            }
            
            // Sorting comes before PostParser, so post-parsing sees the events already in order.
            GCEventsSorter.sort(gcLog);

            PostParser.parse(lines, gcLog, tf);
        }
        
        s_logger.info("Parsing time: " + (System.currentTimeMillis() - startTime));
        return gcLog;
    }
    
    /**
     * Runs garbagecat's Main with "-p" on the file and reads back the file at filePath plus ".pp",
     * returning null on any exception. Synchronized because the work files removed below have
     * fixed names in the working directory, so concurrent runs would share them.
     */
    private static synchronized List<String> preProcess(String filePath) {
        try {
            String[] arguments = new String[] { "-p", filePath };
            Main.main(arguments);
            String preProcessedfilePath = filePath + ".pp";

            return FileUtil.readFileContents(preProcessedfilePath);

        } catch (Exception e) {
            s_logger.error("Cat failed to parse: " + filePath + "because of: " + ExceptionUtil.getDetails(e));
        } finally {
            // The gcdb work files are deleted from the working directory on success and failure
            // alike, each made writable first; a failed delete is only logged.
            File aFile = new File("gcdb.lck");
            if (aFile.exists()) {
                aFile.setWritable(true);
                boolean isSuccess = aFile.delete();
                if (!isSuccess) {
                    s_logger.info("Failed to delete Lock File");
                }
            }

            aFile = new File("gcdb.properties");
            if (aFile.exists()) {
                aFile.setWritable(true);
                boolean isSuccess = aFile.delete();
                if (!isSuccess) {
                    s_logger.info("Failed to delete gcdb.properties File.");
                }
            }

            aFile = new File("gcdb");
            if (aFile.exists()) {
                aFile.setWritable(true);
                boolean isSuccess = aFile.delete();
                if (!isSuccess) {
                    s_logger.info("Failed to delete gcdb File.");
                }
            }
            aFile = new File("gcdb.script");
            if (aFile.exists()) {
                aFile.setWritable(true);
                boolean isSuccess = aFile.delete();
                if (!isSuccess) {
                    s_logger.info("Failed to delete gcdb.script File.");
                }
            }
            
        }
        // Reached only when the try threw, since success returns from inside it.
        s_logger.error("Pre-processing failed!");
        return null;
    }
    
    /**
     * True when GCLineParser reports it cannot parse the lines as given.
     */
    private boolean isPreProcessingRequired(List<String> lines) {
        GCLineParser lineParser = new GCLineParser();
        if (!lineParser.canParse(lines)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
