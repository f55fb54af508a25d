/*
 * Parses thread headers laid out as "name id=22 state=WAITING". The name is everything before "
 * id=", the id lies between " id=" and " state=", and the rest of the line goes to
 * ThreadState.fromString. The daemon flag comes from ParserUtil.parseIsDaemon.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses thread dumps whose first line has the form "threadName id=22 state=WAITING".
 */
public class ThreadLineParser6 extends BaseFastThreadParser {
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser6.class);
    public static final String ID = " id=";
    public static final int ID_LEN = ID.length();
    public static final String STATE = " state=";
    public static final int STATE_LEN = STATE.length();

    @Override
    public boolean isFirstLine(String currentLine) {
        // Both markers must be preceded by a space. This keeps keys such as "tid=" from matching "
        // id=".
        return (currentLine.indexOf(ID) != -1) &&
                (currentLine.indexOf(STATE) != -1);
    }

    /**
     * The name is taken verbatim up to the first " id=", including any quotes or leading spaces. A
     * line without the marker gives null.
     */
    public static String parseThreadName(String currentLine) {
        try {
            int endIndex = currentLine.indexOf(ID);
            if (endIndex == -1) {
                return null;
            }

            return currentLine.substring(0, endIndex);

        } catch (Exception e) {
            s_logger.error("Failed to parse thread Name: " + currentLine + " - because: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
        FThread thread = new FThread();
        try {
            thread.setName(parseThreadName(currentLine));

            // Parse the thread id
            int threadIdStartIndex = currentLine.indexOf(ID);
            if (threadIdStartIndex == -1) {
                return thread;
            }

            int threadIdEndIndex = currentLine.indexOf(STATE);
            if (threadIdEndIndex == -1) {
                return thread;
            }

            // Example: "pool-1 id=22 state=WAITING" gives the id "22" and the state text
            // "WAITING". If " state=" came before " id=", substring would throw and the catch
            // would leave only the name set.
            String threadId = currentLine.substring(threadIdStartIndex + ID_LEN, threadIdEndIndex);
            thread.setThreadId(threadId);

            int stateStartIndex = threadIdEndIndex + STATE_LEN;
            // Everything after " state=" is passed to ThreadState.fromString, including any
            // trailing words.
            String stateString = currentLine.substring(stateStartIndex, currentLine.length());
            thread.setState(ThreadState.fromString(stateString));

            thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));

        } catch (Exception e) {
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }

        return thread;
    }
}
