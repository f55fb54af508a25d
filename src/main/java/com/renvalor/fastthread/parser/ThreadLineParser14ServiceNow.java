/*
 * Recognises thread header lines that begin with a "system", "main" or "InnocuousThreadGroup"
 * field followed by a comma, and builds an FThread from their comma-separated fields. Only the
 * daemon flag, name and priority come from the line; the state is always set to UNABLE_DETERMINE.
 * A line starting with "(" is reported as one that ends processing of the current thread.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser14ServiceNow extends BaseFastThreadParser {
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser14ServiceNow.class);
    public static final String SYSTEM = "system";
    public static final String MAIN = "main";
    public static final String SYSTEM_COMMA = SYSTEM + ",";
    public static final String MAIN_COMMA = MAIN + ",";
    public static final String INNOCUOUS_COMMA = "InnocuousThreadGroup" + ",";
    public static final String BRACKET = "(";

    @Override
    public boolean isFirstLine(String currentLine) {
        // The trailing comma in each prefix keeps a longer word such as "mainframe" from counting
        // as a header line.
        return currentLine.startsWith(SYSTEM_COMMA) ||
                currentLine.startsWith(MAIN_COMMA) ||
                currentLine.startsWith(INNOCUOUS_COMMA);
    }

    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
        FThread thread = new FThread();
        try {
            // isFirstLine guarantees a non-empty first field. A header such as "system," still
            // yields one token only, because split drops trailing empty strings. Reading tokens[1]
            // then throws, the catch logs the error, and the thread is returned with just the
            // daemon flag set.
            String[] tokens = currentLine.split(",");
            if (tokens == null || tokens.length == 0) {
                return null;
            }

            // Only the "system" group marks a thread as daemon. "main" and "InnocuousThreadGroup"
            // both give false.
            if (SYSTEM.equals(tokens[0])) {
                thread.setDaemon(Boolean.TRUE);
            } else {
                thread.setDaemon(Boolean.FALSE);
            }

            // Example: "main,worker-1,5" gives the name "worker-1" and the priority "5".
            thread.setName(tokens[1]);
            thread.setPriority(tokens[2]);
            thread.setState(ThreadState.UNABLE_DETERMINE);
        } catch (Exception e) {
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }
        return thread;
    }

    @Override
    public boolean abortProcessingThread(String currentLine) {
        // Returns true for any line whose first character is "(" and false otherwise. Leading
        // spaces are not trimmed, so " (" does not match.
        if (currentLine.startsWith(BRACKET)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
