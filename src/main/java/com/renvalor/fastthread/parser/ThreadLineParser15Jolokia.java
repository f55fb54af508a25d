/*
 * Reads a whole Jolokia thread dump as one JSON document and maps each JSON thread into an
 * FThread. isFirstLine always answers false, so it never claims a header line. Instead parse takes
 * the current line plus every remaining line of the iterator, hands the text to Gson, and replaces
 * the thread list of the target dump. The static map methods convert stack lines, held monitors,
 * held synchronizers and the waited-on lock, turning empty results into null. isJolokiaDump is a
 * separate check that looks for a "stacktrace" key near the start of the input.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.google.gson.Gson;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.jolokia.JolokiaThread;
import com.renvalor.fastthread.entity.jolokia.JolokiaThreadDump;
import com.renvalor.fastthread.entity.jolokia.LockedMonitor;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the JSON formatted thread dump produced by Jolokia
 */
public class ThreadLineParser15Jolokia implements FastThreadParser {
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser13JSON.class);
    public static final String AT = "@";
    public static final String STACKTRACE = "\"stacktrace\" : \"";
    public static final String STACKTRACE_NO_SPACE = "\"stacktrace\":\"";
    public static final String STACKTRACE_NO_SPACE_2 = "\"stacktrace\": ";
    /**
     * Caps how many leading lines isJolokiaDump scans for a stacktrace key.
     */
    public static final int TOTAL_LINES_TO_PARSE = 600;

    @Override
    public boolean isFirstLine(String currentLine) {
        return false;
    }

    @Override
    public boolean isFirstLineLogicImplemented() {
        return false;
    }

    @Override
    public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump targetThreadDump) {
        try {
            StringBuilder jsonBuilder = new StringBuilder();

            boolean startsWithArray = Boolean.FALSE;
            // A dump that is a bare JSON array is wrapped as {"threads" : [...]} so that Gson can
            // bind it to the threads field of JolokiaThreadDump. The closing brace is added after
            // all lines are read.
            if (currentLine.trim().startsWith("[")) {
                startsWithArray = Boolean.TRUE;
                jsonBuilder.append("{\"threads\" : ");
            }

            jsonBuilder.append(currentLine);

            // Drains the iterator completely, so nothing is left for any later parser. Lines are
            // joined without separators, which JSON tolerates because line breaks between tokens
            // are only whitespace.
            while (iterator.hasNext()) {
                jsonBuilder.append(iterator.next());
            }

            if (startsWithArray) {
                jsonBuilder.append("}");
            }

            Gson gson = new Gson();
            // Malformed JSON or a failure while mapping lands in the catch, which logs the error
            // and returns false without touching targetThreadDump.
            JolokiaThreadDump jsonThreadDump = gson.fromJson(jsonBuilder.toString(), JolokiaThreadDump.class);
            List<FThread> fThreads = map(jsonThreadDump);
            // fThreads is null when the dump has no threads, and that null replaces whatever
            // thread list the target held.
            targetThreadDump.setThreads(fThreads);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to parse jolokia Thread Dump: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Returns null rather than an empty list for a missing or empty threads array. Null array
     * entries are skipped, so the result can be shorter than the input.
     */
    public static List<FThread> map(JolokiaThreadDump srcJSONThreadDump) {
        JolokiaThread[] jolokiaThreads = srcJSONThreadDump.getThreads();
        if (jolokiaThreads == null || jolokiaThreads.length == 0) {
            return null;
        }

        List<FThread> targetFThreads = new ArrayList<>();
        for (JolokiaThread jsonThread : jolokiaThreads) {
            FThread targetFThread = map(jsonThread);
            if (targetFThread != null) {
                targetFThreads.add(targetFThread);
            }
        }

        return targetFThreads;
    }

    /**
     * The numeric id is stored as text and is left unset when absent. Held monitors and held
     * synchronizers are merged into one held-lock collection, while lockinfo becomes the waiting
     * lock.
     */
    public static FThread map(JolokiaThread jolokiaThread) {
        if (jolokiaThread == null) {
            return null;
        }

        FThread fThread = new FThread();

        if (jolokiaThread.getId() != null) {
            fThread.setThreadId(String.valueOf(jolokiaThread.getId()));
        }

        fThread.setName(jolokiaThread.getName());
        fThread.setState(ThreadState.fromString(jolokiaThread.getState()));

        fThread.setStackTrace(mapStacktrace(jolokiaThread.getStacktrace()));
        fThread.addHeldLocks(mapLockedMonitors(jolokiaThread.getLockedmonitors()));
        fThread.addHeldLocks(mapLockedSynchronizers(jolokiaThread.getLockedsynchronizers()));
        fThread.setWaitingLocks(mapLockInfo(jolokiaThread.getLockinfo()));
        return fThread;
    }

    /**
     * Keeps only the lines that StringUtil.isValid accepts, in their original order. Returns null
     * when no line survives, so a stack of only blank entries counts as no stack.
     */
    public static StackTrace mapStacktrace(String[] stackTraceLines) {
        if (stackTraceLines == null || stackTraceLines.length == 0) {
            return null;
        }

        StackTrace stackTrace = new StackTrace();
        boolean isStackTracePresent = Boolean.FALSE;
        for (int counter = 0; counter < stackTraceLines.length; counter++) {
            String stackLine = stackTraceLines[counter];
            if (StringUtil.isValid(stackLine)) {
                isStackTracePresent = Boolean.TRUE;
                stackTrace.addLine(stackLine);
            }
        }

        return isStackTracePresent ? stackTrace : null;
    }

    /**
     * Each monitor's lock text goes through mapLock, and entries it cannot split are dropped. An
     * input with no usable lock gives null, not an empty list.
     */
    public static List<Lock> mapLockedMonitors(LockedMonitor[] lockedMonitors) {
        if (lockedMonitors == null) {
            return null;
        }

        List<Lock> locks = new ArrayList<>();
        for (LockedMonitor lockedMonitor : lockedMonitors) {
            Lock lock = mapLock(lockedMonitor.getLock());
            if (lock != null) {
                locks.add(lock);
            }
        }

        return locks.size() > 0 ? locks : null;
    }

    public static List<Lock> mapLockedSynchronizers(String[] lockedSynchronizers) {
        if (lockedSynchronizers == null) {
            return null;
        }

        List<Lock> locks = new ArrayList<>();
        for (String lockedSynchronizer : lockedSynchronizers) {
            Lock lock = mapLock(lockedSynchronizer);
            if (lock != null) {
                locks.add(lock);
            }
        }

        return locks.size() > 0 ? locks : null;
    }

    /**
     * A null or unsplittable lockInfo makes mapLock return null, so the method returns null. At
     * most one lock is ever produced.
     */
    public static List<Lock> mapLockInfo(String lockInfo) {
        List<Lock> locks = new ArrayList<>();

        Lock lock = mapLock(lockInfo);
        if (lock != null) {
            locks.add(lock);
        }

        return locks.size() > 0 ? locks : null;
    }

    /**
     * Example: "java.util.concurrent.locks.ReentrantLock$NonfairSync@5e9f23b4" splits into
     * "java.util.concurrent.locks.ReentrantLock$NonfairSync" and "5e9f23b4". The part after "@" is
     * passed first. Text without "@" gives one token, so tokens[1] throws and the catch returns
     * null.
     */
    public static Lock mapLock(String lockLine) {
        try {
            String[] tokens = lockLine.split(AT);
            return new Lock(tokens[1], tokens[0]);
        } catch (Exception e) {
            s_logger.error("Failed to parse lockLine: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Example: with 50 input lines all 50 are scanned, and with 2000 lines only the first 600 are.
     * Any of the three spacing variants of the "stacktrace" key is enough to return true.
     */
    public static boolean isJolokiaDump(List<String> lines) {
        int totalLinesToParse = Math.min(TOTAL_LINES_TO_PARSE, lines.size());
        List<String> minLines = lines.subList(0, totalLinesToParse);
        for (String line : minLines) {
            if (line.contains(STACKTRACE) || line.contains(STACKTRACE_NO_SPACE) || line.contains(STACKTRACE_NO_SPACE_2)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    @Override
    public boolean abortProcessingThread(String currentLine) {
        return false;
    }

    @Override
    public List<TopData> getTopDatas() {
        return null;
    }
}
