/*
 * Recognises and parses top lines of GlassFish thread dumps, which carry a quoted thread name
 * followed by " thread-id: " and " thread-state: " fields. isFirstLine picks out such lines, and
 * parseFirstLine cuts the name, id and state out of them. The state text goes through
 * ThreadState.fromString. isGlassFishThreadDump decides whether a whole dump is in this format by
 * looking for the "Thread Execution Information:" header among the first 300 lines.
 * abortProcessingThread returns true from the "Thread Synchronization Statistics:" section
 * onwards.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// "Thread-23760" thread-id: 23760  thread-state: blocked

public class ThreadLineParser12GlassFish extends BaseFastThreadParser {

    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser12GlassFish.class);

    public static final String QUOTE = "\"";
    public static final int QUOTE_LEN = QUOTE.length();
    public static final String THREAD_ID = " thread-id: ";
    public static final String THREAD_STATE = " thread-state: ";
    public static final String SPACE = " ";
    public static final int THREAD_ID_LEN = THREAD_ID.length();
    public static final int THREAD_STATE_LEN = THREAD_STATE.length();

    public static final String THREAD_EXEC_INFO = "Thread Execution Information:";
    public static final String THREAD_SYNC_STATS = "Thread Synchronization Statistics:";
    public static final String UNDERSCORES = "-----------";
    /**
     * Upper bound on how many leading lines isGlassFishThreadDump inspects, so detection on a
     * large file stays cheap.
     */
    public static final int GLASS_FISH_LINES_TO_PARSE = 300;

    public ThreadLineParser12GlassFish() {
    }

    /**
     * A top line carries both the thread id and the thread state, for e.g.
     * 
     * <pre>
     * "Thread-41439" thread-id: 41439  thread-state: blocked 
     * </pre>
     */
    @Override
    public boolean isFirstLine(String currentLine) {
        try {
            // Both markers must be present; the sample "Thread-41439" thread-id: 41439
            // thread-state: blocked has both. A null line throws a NullPointerException here,
            // which the empty catch turns into false.
            if (currentLine.contains(THREAD_ID) && currentLine.contains(THREAD_STATE)) {
                return true;
            }
            return false;
        } catch (Exception e) {
        }
        return false;
    }
    
    /**
     * Example:
     * 
     * <pre>
     * "Thread-2048" thread-id: 2048  thread-state: blocked 
     * 
     * java.lang.Thread.State: BLOCKED (on object monitor)
     *  -\<0x0007540d5da1c2f0\> (a java.lang.Object)
     *     com.sun.xml.ws.wsdl.conflict.validator.MessageAndMessageFaultValidator.
     *     visit(MessageAndMessageFaultValidator.java:80)
     * </pre>
     */
    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
        FThread thread = new FThread();
		String name = ParserUtil.plough(currentLine, QUOTE, QUOTE_LEN, QUOTE);
        thread.setName(name);

        // The id is cut from after the " thread-id: " marker, with a single space as the closing
        // delimiter; this works because the id is followed by a space before " thread-state: ".
        String threadId = ParserUtil.plough(currentLine, THREAD_ID, THREAD_ID_LEN, SPACE);
        thread.setThreadId(threadId);

        String threadStateString = ParserUtil.plough(currentLine, THREAD_STATE, THREAD_STATE_LEN, SPACE);
        ThreadState state = ThreadState.fromString(threadStateString);
        thread.setState(state);
        return thread;
    }

    public static boolean isGlassFishThreadDump(List<String> lines) {
        // a GlassFish dump carries a "Thread Execution Information:" line near the top
        int totalLinesToParse = Math.min(GLASS_FISH_LINES_TO_PARSE, lines.size());
        int parsedLines = 0;
        // parsedLines counts every line, blank ones included, so a 500-line list is abandoned at
        // its 301st line.
        for (String line : lines) {
            ++parsedLines;
            if (parsedLines > totalLinesToParse) {
                return Boolean.FALSE;
            }
            if (!StringUtil.isValid(line)) {
                continue;
            }
            // The header must match exactly after trimming, so indentation or trailing spaces
            // around "Thread Execution Information:" do not matter.
            if (line.trim().equals(THREAD_EXEC_INFO)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Stops at the thread synchronization statistics section.
     */
    @Override
    public boolean abortProcessingThread(String currentLine) {
        // A null line is tolerated and yields false.
        if (currentLine != null && currentLine.contains(THREAD_SYNC_STATS)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
