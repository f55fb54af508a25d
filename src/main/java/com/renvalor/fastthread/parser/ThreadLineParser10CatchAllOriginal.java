package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Sample lines seen in thread dumps:
// "MessageBroker: SendQueue" - Thread t@64
// IBM J9 VM (build 2.4, JRE 1.6.0 IBM J9 2.4 Linux x86-32 jvmxi3260sr9-20101122_75787 (JIT enabled, AOT enabled)
// J9VM - 20101122_075787_LHdSMR)
// "Thread-6" #338 prio=5 os_prio=0 tid=0x02135800 nid=2214 waiting for monitor
// entry [0x086af000]
// "WebContainer : 4" - Thread t@36
// java.lang.Thread.State: TIMED_WAITING (on object monitor)
// at java.lang.Object.wait(Native Method)
// -waiting on <53ed64ea> (a java.lang.Object)
// at
// com.ibm.ws.util.ThreadPool$Worker.await(ThreadPool.java(Compiled Code))
public class ThreadLineParser10CatchAllOriginal implements FastThreadParser {

	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser10CatchAll.class);

	@Override
	public boolean isFirstLine(String currentLine) {
		return isTopLine(currentLine);
	}

	@Override
	public boolean isFirstLineLogicImplemented() {
		return true;
	}

	/**
	 * A top line needs an opening and a closing double quote and a thread state that fromString
	 * recognizes.
	 */
	protected static boolean isTopLine(String currentLine) {
		// for e.g.
		// "Thread-6" #338 prio=5 os_prio=0 tid=0x02135800 nid=2214 waiting for
		// monitor entry [0x086af000]
		// first double quote " should be present with the ending one "
		int startQuoteIndex = currentLine.indexOf(DOUBLE_QUOTE);
		if (startQuoteIndex == -1) {
			return false;
		}
		int endQuoteIndex = currentLine.indexOf(DOUBLE_QUOTE, startQuoteIndex + 1);
		if (endQuoteIndex == -1) {
			return false;
		}

		// a top line must carry a recognizable thread state
		if (ThreadState.fromString(currentLine) == ThreadState.UNABLE_DETERMINE) {
			return false;
		}

		return true;
	}

	private enum LINE_TYPE {
		NEW_THREAD_DUMP, THREAD_START, OTHER;
	}

	// "Thread-6" #338 -> marks start of thread dump entry
	// "Finalizer daemon System Thread id=3 (WAITING)" -> marks start of thread
	// dump entry
	public static final String DOUBLE_QUOTE = "\"";
	public static final int DOUBLE_QUOTE_LEN = DOUBLE_QUOTE.length();

	private int numberOfFirstLines = 0;

	@Override
	public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
		FThread thread = null;
		do {
			try {
				// Top-line detection runs before the new-dump check, so a line that passes both
				// starts a thread.
				LINE_TYPE lineType = computeLineType(currentLine);
				switch (lineType) {
				case NEW_THREAD_DUMP:
					if (ThreadUtil.isThreadValid(thread)) {
						threadDump.addThread(thread);
					}
					return true;
				case THREAD_START:
					// The thread in progress is stored only when the next top line arrives, and
					// only if isThreadValid accepts it.
					if (ThreadUtil.isThreadValid(thread)) {
						threadDump.addThread(thread);
					}
					// Counts every top line, including those whose threads are later rejected as
					// invalid.
					numberOfFirstLines++;
					thread = parseFirstLine(currentLine);
					break;
				case OTHER:
					if (!StringUtil.isValid(currentLine)) {
						break;
					}
					// Whitespace-only lines pass the first check, hence the second check after
					// trimming.
					currentLine = currentLine.trim();
					if (!StringUtil.isValid(currentLine)) {
						break;
					}
					// Stack lines that come before the first top line have no thread and are
					// dropped.
					if (thread != null) {
						thread.addStackTraceLine(currentLine);
					}
					break;
				}
			} catch (Exception e) {
				// A failing line is logged and parsing moves on to the next line.
				s_logger.error("Failed to parse the line: " + currentLine  + ", " + ExceptionUtil.getDetails(e));
			}
			if (!iterator.hasNext()) {
				break;
			}
			currentLine = iterator.next();
		} while (true);

		// add the last thread being built
		if (ThreadUtil.isThreadValid(thread)) {
			threadDump.addThread(thread);
		}

		return true;
	}

	private static LINE_TYPE computeLineType(String currentLine) {
		if (isTopLine(currentLine)) {
			return LINE_TYPE.THREAD_START;
		}
		if (NewThreadDumpParser.isNewThreadDumpStart(currentLine)) {
			return LINE_TYPE.NEW_THREAD_DUMP;
		}
		return LINE_TYPE.OTHER;
	}

	public int getNumberOfFirstLines() {
		return numberOfFirstLines;
	}

	@Override
	public boolean abortProcessingThread(String currentLine) {
		// Never stops thread processing early.
		return false;
	}

	@Override
	public List<TopData> getTopDatas() {
		// No top data is collected; callers get null, not an empty list.
		return null;
	}

	// example line:
	// "C1 CompilerThread0" #3 daemon prio=9 os_prio=-1 cpu=64372.22ms elapsed=1145.71s tid=0x00007f4c88166800 nid=0x3c0b waiting on condition  [0x0000000000000000]
	protected FThread parseFirstLine(String currentLine) {
		String threadName = ParserUtil.plough(currentLine, DOUBLE_QUOTE, DOUBLE_QUOTE_LEN, DOUBLE_QUOTE);
		int forQIndex = threadName.indexOf(" for queue");
		if (forQIndex != -1) {
			threadName = threadName.substring(0, forQIndex);
		}

		FThread fastThread = new FThread();
		fastThread.setName(threadName);
		fastThread.setState(ThreadState.fromString(currentLine));
		ParserUtil.parseWaitingLock(currentLine, fastThread);
		ParserUtil.parseHeldLock(currentLine, fastThread);
		fastThread.setDaemon(ParserUtil.parseIsDaemon(currentLine));
		return fastThread;
	}
}
