package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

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

public class ThreadLineParser10CatchAll extends BaseFastThreadParser {

	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser10CatchAll.class);

	/**
	 * Counts every isFirstLine call that returns true, so checking the same line twice counts it
	 * twice.
	 */
	private int numberOfFirstLines = 0;

	public int getNumberOfFirstLines() {
		return numberOfFirstLines;
	}

	@Override
	public boolean isFirstLine(String currentLine) {
		boolean result = isTopLine(currentLine);
		if (result) {
			numberOfFirstLines++;
		}
		return result;
	}

	@Override
	public boolean isFirstLineLogicImplemented() {
		return true;
	}

	protected static boolean isTopLine(String currentLine) {
		// for e.g.
		// "Thread-6" #338 prio=5 os_prio=0 tid=0x02135800 nid=2214 waiting for
		// monitor entry [0x086af000]
		// "Finalizer daemon System Thread id=3 (WAITING)",
		// first double quote " should be present with the ending one "
		int startQuoteIndex = currentLine.indexOf(DOUBLE_QUOTE);
		if (startQuoteIndex == -1) {
			return false;
		}
		// The search starts one past the opening quote so that a single quote cannot count as both
		// ends.
		int endQuoteIndex = currentLine.indexOf(DOUBLE_QUOTE, startQuoteIndex + 1);
		if (endQuoteIndex == -1) {
			return false;
		}

		// a top line must carry a recognizable thread state
		if (ThreadState.fromString(currentLine) == ThreadState.UNABLE_DETERMINE) {
			return false;
		}

		// thread names that embed a stack trace, e.g.
		// "Thread-35972[...]stack(1 frames):at ...", are not top lines
		if (currentLine.contains("stack(")) {
			return false;
		}

		return true;
	}

	// "Thread-6" #338 -> marks start of thread dump entry
	// "Finalizer daemon System Thread id=3 (WAITING)" -> marks start of thread
	// dump entry
	public static final String DOUBLE_QUOTE = "\"";
	public static final int DOUBLE_QUOTE_LEN = DOUBLE_QUOTE.length();

	// example:
	// "Alice Thread" id=-13 TIMED_WAITING on java.util.TaskQueue@571

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		String threadName = ParserUtil.plough(currentLine, DOUBLE_QUOTE, DOUBLE_QUOTE_LEN, DOUBLE_QUOTE);
		// Text from " for queue" onward is dropped from the name, e.g. "Worker 1 for queue:
		// default" becomes "Worker 1".
		int forQIndex = threadName.indexOf(" for queue");
		if (forQIndex != -1) {
			threadName = threadName.substring(0, forQIndex);
		}

		FThread fastThread = new FThread();
		fastThread.setName(threadName);
		// The state comes from the whole line, the same test isTopLine uses to accept it.
		fastThread.setState(ThreadState.fromString(currentLine));
		ParserUtil.parseWaitingLock(currentLine, fastThread);
		ParserUtil.parseHeldLock(currentLine, fastThread);
		fastThread.setDaemon(ParserUtil.parseIsDaemon(currentLine));
		return fastThread;
	}
}
