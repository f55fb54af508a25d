/*
 * Parses thread headers of the form "\"task-14\" - Thread t@3023711": the name comes from
 * ParserUtil.parseThreadName, and the id is everything after " - Thread t@". No state, priority or
 * daemon flag is read from the line.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Example of the first line
 *  "task-14" - Thread t@3023711
 */
public class ThreadLineParser3 extends BaseFastThreadParser {
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser3.class);
    public static final String THREAD_ID_AT = " - Thread t@";

    @Override
    public boolean isFirstLine(String currentLine) {
        return currentLine.contains(THREAD_ID_AT);
    }

    public static final int THREAD_ID_AT_LENGTH = THREAD_ID_AT.length();

    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
        FThread thread = new FThread();
        try {
            thread.setName(ParserUtil.parseThreadName(currentLine));
            // Parse the thread id
            int idStartIndex = currentLine.indexOf(THREAD_ID_AT);
            if (idStartIndex == -1) {
                return thread;
            }

            // The id runs to the end of the line, so in the example above it is "3023711". Any
            // trailing text would become part of the id.
            int threadIdEndIndex = currentLine.length();
            String threadId = currentLine.substring(idStartIndex + THREAD_ID_AT_LENGTH, threadIdEndIndex);
            thread.setThreadId(threadId);

        } catch (Exception e) {
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }

        return thread;
    }
}
