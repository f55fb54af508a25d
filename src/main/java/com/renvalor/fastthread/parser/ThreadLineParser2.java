/*
 * Parses one thread per header line that carries " Id=" or " id=", then hands the following lines
 * to ParserUtil.parseStacktrace. The thread is added to the dump only if ThreadUtil.isThreadValid
 * accepts it. The header is read left to right: name via ParserUtil, the id up to the next space,
 * then a state taken from the word after the id. When that word does not name a state, the state
 * is re-derived from the whole line.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses thread dumps whose first line carries the thread id as "Id=" or "id=", followed by the state.
 */
public class ThreadLineParser2 implements FastThreadParser {
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser2.class);
    public static final String STACK_BRACE = "stack(";

    public static final String ID = "Id=";
    public static final String LOWER_CASE_ID = "id=";

    @Override
    public boolean isFirstLineLogicImplemented() {
        return Boolean.TRUE;
    }

    @Override
    public boolean isFirstLine(String currentLine) {
        // Lines containing "idx" are left out because JRockit headers carry both "id=" and "idx=".
        // Lines with "stack(", a leading "- " or "owned by" are rejected even when they contain an
        // id, since they are not thread headers.
        if ((currentLine.contains(" " + ID) || currentLine.contains(" " + LOWER_CASE_ID)) &&
                !currentLine.contains("idx")) {
            if (currentLine.contains(STACK_BRACE) ||
                    currentLine.trim().startsWith("- ") ||
                    currentLine.contains("owned by")) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    @Override
    public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
        try {
            // parse re-checks the header itself, so a caller may hand it any line. A non-header
            // returns false without consuming anything from the iterator.
            if (!isFirstLine(currentLine)) {
                return Boolean.FALSE;
            }

            FThread thread = parserFirstLine(currentLine);

            // The stack trace is read before validation, so its lines are consumed from the
            // iterator even when the thread is later rejected.
            ParserUtil.parseStacktrace(iterator, thread, this);

            if (ThreadUtil.isThreadValid(thread)) {
                threadDump.addThread(thread);
                return Boolean.TRUE;
            }

            return Boolean.FALSE;

        } catch (Exception e) {
            s_logger.error("Failed to parse thread: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    public static final int ID_LENGTH = ID.length();

    public static final String SPACE_IN_SPACE = " in ";

    protected FThread parserFirstLine(String currentLine) {
        FThread thread = new FThread();
        try {
            thread.setName(ParserUtil.parseThreadName(currentLine));

            // Parse the thread id
            int idStartIndex = currentLine.indexOf(ID);
            // "Id=" is searched first and "id=" is the fallback. Both are three characters long,
            // so ID_LENGTH fits either one. A line with neither keeps only the name.
            if (idStartIndex == -1) {
                idStartIndex = currentLine.indexOf(LOWER_CASE_ID);
                if (idStartIndex == -1) {
                    return thread;
                }
            }

            // If no space follows the id, indexOf returns -1 and substring throws. The catch then
            // leaves the thread with its name only.
            int threadIdEndIndex = currentLine.indexOf(" ", idStartIndex);
            // Example: "\"worker\" Id=17 WAITING on lock" gives the id "17", and threadIdEndIndex
            // points at the space before "WAITING".
            String threadId = currentLine.substring(idStartIndex + ID_LENGTH, threadIdEndIndex);

            thread.setThreadId(threadId);
            ThreadState state = parseFirstLineState(currentLine, threadIdEndIndex);
            thread.setState(state);
            thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));
            ParserUtil.parseWaitingLock(currentLine, thread);

        } catch (Exception e) {
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }

        return thread;
    }

    public static final int SPACE_IN_SPACE_LEN = SPACE_IN_SPACE.length();
    public static final String SPACE_ON_SPACE = " on ";

    /**
     * The state word runs from just after the id to the next space, or to the end of the line. A
     * "Group=" word is skipped in favour of the word after it. A word containing "in" makes
     * ParserUtil.plough read from " in " up to " on " instead.
     */
    protected ThreadState parseFirstLineState(String currentLine, int threadIdEndIndex) {
        int stateStartIndex = threadIdEndIndex + 1;
        int stateEndIndex = currentLine.indexOf(" ", stateStartIndex);
        if (stateEndIndex == -1) {
            stateEndIndex = currentLine.length();
        }

        String state = currentLine.substring(stateStartIndex, stateEndIndex);
        if (state.indexOf("Group=") != -1) {
            stateStartIndex = stateEndIndex + 1;
            stateEndIndex = currentLine.indexOf(" ", stateStartIndex);
            if (stateEndIndex == -1) {
                stateEndIndex = currentLine.length();
            }

            state = currentLine.substring(stateStartIndex, stateEndIndex);
        } else if (state.contains("in")) {
            state = ParserUtil.plough(currentLine, SPACE_IN_SPACE, SPACE_IN_SPACE_LEN, SPACE_ON_SPACE);
        }

        ThreadState threadState = ThreadState.fromString(state);
        // If the chosen word maps to no state, ThreadState.fromString is retried on the whole
        // line.
        if (threadState == null || threadState == ThreadState.UNABLE_DETERMINE) {
            threadState = ThreadState.fromString(currentLine);
        }

        return threadState;
    }

    @Override
    public boolean abortProcessingThread(String currentLine) {
        return Boolean.FALSE;
    }

    @Override
    public List<TopData> getTopDatas() {
        return null;
    }
}
