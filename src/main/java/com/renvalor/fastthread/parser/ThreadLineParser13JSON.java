/*
 * Parses a thread dump written as JSON, such as the array sample above. parse gathers the given
 * line and every remaining iterator line into one string. A top-level array is wrapped as a
 * "threads" field so that Gson can bind it to JSONThreadDump. The overloaded static map methods
 * then convert each JSON thread into an FThread: stack frames become "at Class.method(File:line)"
 * text, locked monitors and synchronizers become held locks, and lockInfo becomes the waiting
 * lock. isFirstLine returns false and isFirstLineLogicImplemented also returns false. isJsonDump
 * recognises the format by looking for a "threadName" key among the first 600 lines.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.google.gson.Gson;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.jsonpojo.JSONLockInfo;
import com.renvalor.fastthread.entity.jsonpojo.JSONLockedMonitor;
import com.renvalor.fastthread.entity.jsonpojo.JSONLockedSynchronizer;
import com.renvalor.fastthread.entity.jsonpojo.JSONStackTraceLine;
import com.renvalor.fastthread.entity.jsonpojo.JSONThread;
import com.renvalor.fastthread.entity.jsonpojo.JSONThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 Sample input:
 
 <pre>
 [
 {
 "lockInfo" : { "className" : "java.lang.Object",
 "identityHashCode" : 10934393 },
 "daemon" : "false",
 "priority" : "7",
 "stackTrace" : [ { "methodName" : "wait",
 "fileName" : "Native Method",
 "lineNumber" : -2,
 "className" : "java.lang.Object",
 "nativeMethod" : "true" },
 { "methodName" : "getExecutorTask",
 "fileName" : "QuartzSchedulerThread.java",
 "lineNumber" : 282,
 "className" : "org.quartz.core.QuartzSchedulerThread",
 "nativeMethod" : "false" },
 { "methodName" : "run",
 "fileName" : "QuartzSchedulerThread.java",
 "lineNumber" : 137,
 "className" : "org.quartz.core.QuartzSchedulerThread",
 "nativeMethod" : "false" } ],
 "threadId" : "7",
 "threadName" : "QuartzScheduler_MainScheduler",
 "threadState" : "WAITING"
 },
 ...
 ]
 </pre>
 */
public class ThreadLineParser13JSON implements FastThreadParser {

	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser13JSON.class);

	/**
	 * Three spellings of the key: space on both sides of the colon, no spaces, or a space only
	 * after it; isJsonDump accepts any of them.
	 */
	public static final String THREAD_NAME = "\"threadName\" : \"";
	// does not have space
	public static final String THREAD_NAME_NO_SPACE = "\"threadName\":\"";
	// have one space
	public static final String THREAD_NAME_NO_SPACE_2 = "\"threadName\": \"";

	public ThreadLineParser13JSON() {

	}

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
			// For the JSON file containing a single thread dump, the gson API needs a root element
			// it's not there, add it
			if (currentLine.trim().startsWith("[")) {
				// For example "[ {...} ]" becomes {"threads" : [ {...} ]}, matching the threads
				// field that JSONThreadDump exposes through getThreads.
				startsWithArray = Boolean.TRUE;
				jsonBuilder.append("{\"threads\" : ");
			}
			jsonBuilder.append(currentLine);
			// This drains the iterator, so nothing after this parser is left to read. Lines are
			// joined without line breaks, which JSON does not need between tokens.
			while (iterator.hasNext()) {
				jsonBuilder.append(iterator.next());
			}
			if (startsWithArray) {
				jsonBuilder.append("}");
			}
			Gson gson = new Gson();
			JSONThreadDump jsonThreadDump = gson.fromJson(jsonBuilder.toString(), JSONThreadDump.class);
			List<FThread> fThreads = map(jsonThreadDump);
			// This replaces whatever threads the target dump held. It becomes null when the JSON
			// has no threads array, because map then returns null.
			targetThreadDump.setThreads(fThreads);
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to parse JSON Thread Dump: " + ExceptionUtil.getDetails(e));
		}
		// Reached only after a Gson or mapping exception has been logged.
		return false;
	}

	public static List<FThread> map(JSONThreadDump srcJSONThreadDump) {
		JSONThread jsonThreads[] = srcJSONThreadDump.getThreads();
		if (jsonThreads == null) {
			return null;
		}
		List<FThread> targetFThreads = new ArrayList<FThread>();
		for (JSONThread jsonThread : jsonThreads) {
			FThread targetFThread = map(jsonThread);
			// Null entries in the JSON array are skipped rather than added as empty threads.
			if (targetFThread == null) {
				continue;
			}
			targetFThreads.add(targetFThread);
		}
		return targetFThreads;
	}

	public static FThread map(JSONThread jsonThread) {
		if (jsonThread == null) {
			return null;
		}
		FThread fThread = new FThread();
		// Boolean.valueOf is true only for "true", ignoring case; any other non-empty text sets
		// false, and a missing value leaves the FThread default.
		if (StringUtil.isValid(jsonThread.getDaemon())) {
			Boolean isDaemon = Boolean.valueOf(jsonThread.getDaemon());
			fThread.setDaemon(isDaemon);
		}
		if (StringUtil.isValid(jsonThread.getPriority())) {
			fThread.setPriority(jsonThread.getPriority());
		}
		fThread.setThreadId(jsonThread.getThreadId());
		fThread.setName(jsonThread.getThreadName());
		fThread.setState(ThreadState.fromString(jsonThread.getThreadState()));

		fThread.setStackTrace(map(jsonThread.getStackTrace()));
		// Locked monitors and locked synchronizers are both recorded as held locks; either list
		// may be null when the JSON omits it or has it empty.
		fThread.addHeldLocks(map(jsonThread.getLockedMonitors()));
		fThread.addHeldLocks(map(jsonThread.getLockedSynchronizers()));
		// The single lockInfo object is the lock the thread waits on, wrapped in a one-element
		// list, or null when absent.
		fThread.setWaitingLocks(map(jsonThread.getLock()));

		return fThread;
	}

	public static List<Lock> map(JSONLockInfo jsonLock) {
		if (jsonLock == null) {
			return null;
		}
		List<Lock> locks = new ArrayList<Lock>();
		locks.add(new Lock(jsonLock.getIdentityHashCode(), jsonLock.getClassName()));
		return locks;
	}

	public static List<Lock> map(JSONLockedMonitor[] lockedMonitors) {
		if (lockedMonitors == null) {
			return null;
		}
		List<Lock> locks = new ArrayList<Lock>();
		for (JSONLockedMonitor jsonLockedMonitor : lockedMonitors) {
			Lock lock = new Lock(jsonLockedMonitor.getIdentityHashCode(), jsonLockedMonitor.getClassName());
			locks.add(lock);
		}
		// An empty array gives null, the same as a missing one, so callers see no empty lock
		// lists.
		return locks.size() > 0 ? locks : null;
	}

	public static List<Lock> map(JSONLockedSynchronizer[] lockedSynchronizers) {
		if (lockedSynchronizers == null) {
			return null;
		}
		List<Lock> locks = new ArrayList<Lock>();
		for (JSONLockedSynchronizer jsonLockedSynchronizer : lockedSynchronizers) {
			Lock lock = new Lock(jsonLockedSynchronizer.getIdentityHashCode(), jsonLockedSynchronizer.getClassName());
			locks.add(lock);
		}
		return locks.size() > 0 ? locks : null;

	}

	public static StackTrace map(JSONStackTraceLine[] jsonStackTraceLines) {

		if (jsonStackTraceLines == null || jsonStackTraceLines.length == 0) {
			return null;
		}
		StackTrace stackTrace = new StackTrace();
		boolean isStackTracePresent = Boolean.FALSE;
		for (int counter = 0; counter < jsonStackTraceLines.length; counter++) {
			String stackLine = map(jsonStackTraceLines[counter]);
			if (StringUtil.isValid(stackLine)) {
				isStackTracePresent = Boolean.TRUE;
				stackTrace.addLine(stackLine);
			}
		}
		return isStackTracePresent ? stackTrace : null;
	}

	public static String map(JSONStackTraceLine jsonStackTraceLine) {

		StringBuilder builder = new StringBuilder();
		builder.append("at ");
		if (StringUtil.isValid(jsonStackTraceLine.getClassName())) {
			builder.append(jsonStackTraceLine.getClassName());
		} else {
			// When className is missing, declaringClass is used in its place.
			builder.append(jsonStackTraceLine.getDeclaringClass());
		}
		builder.append(".").append(jsonStackTraceLine.getMethodName());

		if (isNativeMethod(jsonStackTraceLine)) {
			builder.append("(Native Method)");
		} else if (StringUtil.isValid(jsonStackTraceLine.getFileName())) {
			builder.append("(").append(jsonStackTraceLine.getFileName()).append(getLineNumber(jsonStackTraceLine))
					.append(")");
		} else {
			// A non-native frame without a file name still gets empty parentheses, e.g. "at
			// a.B.run()".
			builder.append("()");
		}
		String stackLine = builder.toString();

		return StringUtil.isValid(stackLine) ? stackLine : null;
	}

	// need not check for the native line as that has been done already
	public static String getLineNumber(JSONStackTraceLine jsonStackTraceLine) {
		if (StringUtil.isValid(jsonStackTraceLine.getLineNumber())) {
			try {
				// Zero and negative numbers give "", such as the -2 seen on native frames in the
				// sample. Text that is not a number throws, is caught, and also gives "". The
				// original string, not the parsed int, is appended, so "282" becomes ":282".
				int lineNumber = Integer.valueOf(jsonStackTraceLine.getLineNumber());
				if (lineNumber <= 0) {
					return "";
				}
				return new StringBuilder(":").append(jsonStackTraceLine.getLineNumber()).toString();
			} catch (Exception e) {
				// in which case it'd be unknown number
			}
		}
		return "";
	}

	public static boolean isNativeMethod(JSONStackTraceLine jsonStackTraceLine) {
		try {
			boolean isNativeMethod = Boolean.FALSE;
			// A missing nativeMethod counts as false, and only "true" (any case) counts as native.
			if (StringUtil.isValid(jsonStackTraceLine.getNativeMethod())) {
				isNativeMethod = Boolean.valueOf(jsonStackTraceLine.getNativeMethod());
			}
			return isNativeMethod;
		} catch (Exception e) {
			s_logger.error("Failed to compute isNativeMethod: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	// sample first lines:
	// $'{\n \"threadName\" : \"Reference Handler\",\n \"priority\" : \"7\",\n \"daemon\" : \"false\",\n
	// $'[\n { \"threadName\" : \"main\",\n \"threadId\" : \"0\",\n \"threadState\" : \"RUNNABLE\",\n
	public static boolean isJsonDump(List<String> lines) {
		// Only the first 600 lines, or fewer for a short list, are searched. The result is true at
		// the first line holding any of the three threadName key forms.
		int totalLinesToParse = Math.min(600, lines.size());
		List<String> minLines = lines.subList(0, totalLinesToParse);
		int parsedLines = 0;
		for (String line : minLines) {
			++parsedLines;
			if (parsedLines > totalLinesToParse) {
				return Boolean.FALSE;
			}
			if (line.contains(THREAD_NAME) || line.contains(THREAD_NAME_NO_SPACE)
					|| line.contains(THREAD_NAME_NO_SPACE_2)) {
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
		// JSON dumps carry no top data, so the result is null.
		return null;
	}

}
