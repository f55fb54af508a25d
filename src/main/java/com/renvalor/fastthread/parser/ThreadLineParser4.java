/*
 * Parses thread headers that contain both "cpu=" and "elapsed=". It reads name, priority, tid,
 * nid, daemon flag, state and the bracketed stack address from key=value pairs. It then peeks at
 * the following lines: a "socks " line is consumed, and a "tid=" line right after it is consumed
 * too and overrides the tid, nid and state. A line containing "Monitors:" is reported as one that
 * ends processing of the current thread.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses thread dumps whose first line carries "cpu=" and "elapsed=" values.
 */
public class ThreadLineParser4 extends BaseFastThreadParser {
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser4.class);
    public static final String OS_PRIO = "os_prio";

    public static boolean isTopLine(String currentLine) {
        return currentLine.contains("cpu=") && currentLine.contains("elapsed=");
    }

    @Override
    public boolean isFirstLine(String currentLine) {
        return isTopLine(currentLine);
    }

    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
        FThread thread = new FThread();
        try {
            thread.setName(ParserUtil.parseThreadName(currentLine));

            // "prio" is tried first, and "os_prio" is used only when that value is not valid.
            String priority = ParserUtil.readValue(currentLine, "prio");
            if (!StringUtil.isValid(priority)) {
                priority = ParserUtil.readValue(currentLine, OS_PRIO);
            }

            thread.setPriority(priority);
            thread.setThreadId(ParserUtil.readValue(currentLine, "tid"));
            thread.setNativeId(ParserUtil.readValue(currentLine, "nid"));
            thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));
            thread.setState(ThreadState.fromString(currentLine));
            // the stack address closes the line: "[0x00007f53d4c0a000]"
            thread.setAddressSpace(ParserUtil.ploughFromLast(currentLine, "[", 1, "]"));

            // If the next line lacks "socks ", the method returns at once, so the tid= override
            // below is reached only after a "socks " line has been consumed.
            if (iterator.hasNext()) {
                currentLine = iterator.peek();
                if (currentLine.indexOf("socks ") == -1) {
                    return thread;
                }

                // Skip the next line
                iterator.next();
            }

            if (!iterator.hasNext()) {
                return thread;
            }

            // The line after the socks line is consumed only when it contains "tid=". Its tid, nid
            // and state then replace the values taken from the header.
            currentLine = iterator.peek();
            int tIdIndex = currentLine.indexOf("tid=");
            if (tIdIndex != -1) {
                currentLine = iterator.next();
                thread.setThreadId(ParserUtil.readValue(currentLine, "tid"));
                thread.setNativeId(ParserUtil.readValue(currentLine, "nid"));
                thread.setState(ThreadState.fromString(currentLine));
            }

        } catch (Exception e) {
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }

        return thread;
    }

    @Override
    public boolean abortProcessingThread(String currentLine) {
        // A null line is treated as not ending processing.
        if (currentLine != null &&
                currentLine.contains("Monitors:")) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
}
