/*
 * Finds the JVM finalizer thread in a parsed dump and inspects its stack. getFinalizerThread scans
 * the dump's threads with isFinalizerThread, which looks for the Finalizer$FinalizerThread.run
 * frame near the bottom of the stack. isNomadFinalizer and getFinalizeClass walk a thread's stack
 * from the top, skipping blank lines and lines that parse as a thread state. They decide whether a
 * non-java.lang frame appears that is not a lock line, and which class's finalize method is
 * running. A null thread or stack gives false or null, and each of the three per-thread checks
 * logs any exception and returns the same.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadUtilFinalize {

	private static final Logger s_logger = LogManager.getLogger(ThreadUtilFinalize.class);

	/**
	 * How many bottom stack lines are searched for the finalizer entry frame.
	 */
	public static final int FINALIZER_DETECT_LOOP_COUNT = 4;
	public static final String FINALIZER_THREAD_START_LINE = "java.lang.ref.Finalizer$FinalizerThread.run";

	public static FThread getFinalizerThread(ThreadDump threadDump) {
		if (threadDump == null) {
			return null;
		}

		List<FThread> threads = threadDump.getThreads();
		// Returns the first matching thread, or null after the loop if none matches.
		for (FThread thread : threads) {
			if (isFinalizerThread(thread)) {
				return thread;
			}
		}

		return null;
	}

	public static boolean isFinalizerThread(FThread thread) {

		try {
			if (thread == null) {
				return Boolean.FALSE;
			}

			StackTrace stackTrace = thread.getStackTrace();
			if (stackTrace == null) {
				return Boolean.FALSE;
			}

			List<String> stackLines = stackTrace.getStackLines();
			int lineCount = stackLines.size();

			// Only the bottom-most frames are checked for the finalizer thread's entry point
			int loopCount = Math.min(lineCount, FINALIZER_DETECT_LOOP_COUNT);
			// Walks from the last line upward. With 10 lines, loopCount is 4 and indices 9, 8, 7
			// and 6 are checked; with 2 lines, indices 1 and 0. An empty stack never enters the
			// loop and gives false.
			for (int counter = lineCount - 1; counter >= lineCount - loopCount; counter--) {
				if (stackLines.get(counter).indexOf(FINALIZER_THREAD_START_LINE) != -1) {
					return Boolean.TRUE;
				}
			}

			return Boolean.FALSE;

		} catch (Exception ex) {
			s_logger.error("isFinalizerThread: " + ExceptionUtil.getDetails(ex));
			return Boolean.FALSE;
		}

	}

	public static boolean isNomadFinalizer(FThread thread) {
		try {
			if (thread == null) {
				return Boolean.FALSE;
			}

			StackTrace stackTrace = thread.getStackTrace();
			if (stackTrace == null) {
				return Boolean.FALSE;
			}

			List<String> stackLines = stackTrace.getStackLines();
			for (String line : stackLines) {
				line = line.trim();
				if (!StringUtil.isValid(line)) {
					continue;
				}

				// Lines that ThreadState.fromString recognizes are thread-state lines, not frames,
				// so only UNABLE_DETERMINE lines go on.
				ThreadState threadState = ThreadState.fromString(line);
				if (threadState != ThreadState.UNABLE_DETERMINE) {
					continue;
				}

				// A line with neither "." nor "/" cannot name a class, so it is ignored.
				if (!line.contains(".") && !line.contains("/")) {
					continue;
				}

				// The match is case-insensitive, so any line mentioning java.lang is excluded.
				if (line.toLowerCase().contains("java.lang")) {
					continue;
				}
				
				// Returns true at the first remaining line for which ParserUtil.getLockObjectName
				// gives no valid name.
				String objectName = ParserUtil.getLockObjectName(line);
				if(!StringUtil.isValid(objectName)) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;

		} catch (Exception ex) {
			s_logger.error("isFinalizerWondering: " + ExceptionUtil.getDetails(ex));
			return Boolean.FALSE;
		}
	}

	public static String getFinalizeClass(FThread thread) {
		try {
			if (thread == null) {
				return null;
			}

			StackTrace stackTrace = thread.getStackTrace();
			if (stackTrace == null) {
				return null;
			}

			List<String> stackLines = stackTrace.getStackLines();
			for (String line : stackLines) {
				line = line.trim();
				if (!StringUtil.isValid(line)) {
					continue;
				}

				ThreadState threadState = ThreadState.fromString(line);
				if (threadState != ThreadState.UNABLE_DETERMINE) {
					continue;
				}

				// The stack is scanned top-down, so the finalize frame nearest the top decides the
				// class.
				if (line.contains(".finalize")) {
					String finalizeClass = ThreadUtil.getClassName(line);
					return finalizeClass;
				}
			}
			return null;

		} catch (Exception ex) {
			s_logger.error("finalizeClass: " + ExceptionUtil.getDetails(ex));
			return null;
		}
	}
}
