/*
 * Parses JRockit thread headers such as the sample above. The line is split on whitespace and the
 * tid, idx and prio key=value tokens are copied into the thread. The state comes from matching the
 * comma-separated status words against an ordered list of patterns. When no tid is found, the
 * thread name is used as the id.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Example:
 "Main Thread" id=1 idx=0x4 tid=16384 prio=5(0x5) alive, sleeping, native_waiting, daemon
 -- Waiting for notification on: java_lang_VMThread@0xd2298a42[fat lock]
 at java_lang_Object.wait(J)V(Native Method)
 at java_lang_Object.wait(Object.java:190)[optimized]
 at jrockit_vm_AbstractThreadMonitor.wait(J)V(Native Method)
 at jrockit_vm_Threads.waitForCompletion(Threads.java:123)[inlined]
 at jrockit_vm_RNI.startThreadNative(Lnative_thread;ZZ)V(Native Method)
 at jrockit_vm_RNI.startThread(RNI.java:38)[inlined]
 at jrockit_vm_Threads.runThread(Threads.java:88)[optimized]
 at jrockit_vm_Threads$ThreadWrapper.run(Threads.java:102)[optimized]
 -- end of trace
 *
 */
public class ThreadLineParser5JRockit extends BaseFastThreadParser {
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser5JRockit.class);
    public static final String IDX = "idx";
    public static final String ID_EQUALS = "id=";
    public static final String IDX_EQUALS = IDX + "=";

    public static boolean isTopLine(String currentLine) {
        // All four keys must be present, which separates these lines from other formats that have
        // only "id=" or only "tid=".
        return currentLine.contains(ID_EQUALS) &&
                currentLine.contains(IDX_EQUALS) &&
                currentLine.contains("prio=") &&
                currentLine.contains("tid=");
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

            StringTokenizer tokenizer = new StringTokenizer(currentLine);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // Example from the sample line: "tid=16384" sets the id to "16384", "idx=0x4" sets
                // the native id to "0x4", and "prio=5(0x5)" stores the priority as "5(0x5)".
                // "id=1" and tokens without "=" match no case and are ignored.
                String[] tokens = token.split("=");
                switch (tokens[0]) {
                    case "tid":
                        thread.setThreadId(tokens[1]);
                        break;
                    case IDX:
                        thread.setNativeId(tokens[1]);
                        break;
                    case "prio":
                        thread.setPriority(tokens[1]);
                        break;
                }
            }

            thread.setState(computeThreadState(currentLine));

            // Falls back to the name so that a thread without a tid still gets a non-empty id.
            if (!StringUtil.isValid(thread.getTId())) {
                thread.setThreadId(thread.getName());
            }

            thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));

        } catch (Exception e) {
            s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
        }

        return thread;
    }

    /**
     * The checks run in order, so the specific combinations must stay above the general ones.
     * "sleeping, native_waiting" gives TIMED_WAITING before the plain "native_waiting" test gives
     * WAITING, and "waiting, native_blocked" gives WAITING before the plain "native_blocked" test
     * gives RUNNABLE. For the sample line "alive, sleeping, native_waiting, daemon" the result is
     * TIMED_WAITING.
     */
    protected static ThreadState computeThreadState(String line) {
        if (line.contains("blocked, native_blocked")) {
            return ThreadState.BLOCKED;
        } else if (line.contains("parked, native_blocked")) {
            return ThreadState.BLOCKED;
        } else if (line.contains("in native") && line.contains("blocked")) {
            return ThreadState.BLOCKED;
        } else if (line.contains("sleeping, native_waiting")) {
            return ThreadState.TIMED_WAITING;
        } else if (line.contains("waiting, native_blocked")) {
            return ThreadState.WAITING;
        } else if (line.contains("native_waiting")) {
            return ThreadState.WAITING;
        } else if (line.contains("in native")) {
            return ThreadState.RUNNABLE;
        } else if (line.contains("native_blocked")) {
            return ThreadState.RUNNABLE;
        } else if (line.contains("alive, daemon")) {
            return ThreadState.RUNNABLE;
        }

        return ThreadState.UNABLE_DETERMINE;
    }

}
