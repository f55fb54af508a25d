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
 * Reads top lines that carry prio=, tid= or nid= keys, like the Finalizer line shown below.
 */
public class ThreadLineParser1 extends BaseFastThreadParser {

	public static final Logger s_logger = LogManager.getLogger(ThreadLineParser4.class);

	public static final String TID = "tid";
	public static final String NID = "nid";
	public static final String PRIO = "prio";
	public static final String IDX = "idx";

	public static final String TID_EQUALS = TID + "=";
	public static final String NID_EQUALS = NID + "=";
	public static final String PRIO_EQUALS = PRIO + "=";

	public ThreadLineParser1() {
	}

	/**
	 * <pre>
	 * "Finalizer" daemon prio=6 tid=0x03159000 nid=0x946 in Object.wait() [0x0368b000..0x0368b7e4]
	 * </pre>
	 */
	@Override
	public boolean isFirstLine(String currentLine) {

		// A line qualifies only if it has one of prio=, nid= or tid=, and only if neither
		// ThreadLineParser4 nor ThreadLineParser5JRockit takes it as a top line.
		boolean basicCheck = (currentLine.contains(PRIO_EQUALS) || currentLine.contains(NID_EQUALS)
				|| currentLine.contains(TID_EQUALS)) && !ThreadLineParser4.isTopLine(currentLine)
				&& !ThreadLineParser5JRockit.isTopLine(currentLine);
		if (!basicCheck) {
			return false;
		}

		// must have a valid thread name
		String threadName = ParserUtil.parseThreadName(currentLine);
		if (StringUtil.isValid(threadName)) {
			return true;
		}
		return false;
	}

	/**
	 * <pre>
	 * "Finalizer" daemon prio=6 tid=0x03159000 nid=0x946 in Object.wait() [0x0368b000..0x0368b7e4]
	 * </pre>
	 */
	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		FThread thread = new FThread();
		try {
			// thread name
			thread.setName(ParserUtil.parseThreadName(currentLine));
			// priority, tid, nid need more work
			StringTokenizer tokenizer = new StringTokenizer(currentLine);
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				// token should look like: tid=0x456783245
				String[] tokens = token.split("=");
				// Keys must match exactly, so os_prio=0 gives "os_prio" and is ignored. A key with
				// no value, such as "tid=", splits to one element, so tokens[1] throws and the
				// catch below returns the thread filled so far.
				switch (tokens[0]) {
					case PRIO:
						thread.setPriority(tokens[1]);
						break;
					case TID:
						thread.setThreadId(tokens[1]);
						break;
					case NID:
						thread.setNativeId(tokens[1]);
				}
			}
			if (!StringUtil.isValid(thread.getTId())) {
				// no tid on the line: fall back to the thread name as id
				thread.setThreadId(thread.getName());
			}
			// parse the thread state
			int nIdIndex = currentLine.indexOf(NID);
			if (nIdIndex != -1) {
				// the state sits between nid and the address, for e.g.
				// "RMI TCP Connection(87162)" waiting on condition
				// tid=0x2b12267af800 nid=0x456d runnable
				int stateStartIndex = currentLine.indexOf(" ", nIdIndex);
				// Example: with "nid=0x456d runnable" and no "[", the state runs from after that
				// space to the line end, giving "runnable". A "[" found before nid also falls back
				// to the line end.
				int stateEndIndex = currentLine.indexOf("[");
				if (stateEndIndex == -1 || stateEndIndex < stateStartIndex) {
					stateEndIndex = currentLine.length();
				}
				String stateString = currentLine.substring(stateStartIndex + 1, stateEndIndex);
				ThreadState state = ThreadState.fromString(stateString);
				thread.setState(state);
			} else {
				// Without nid, everything after the first space following prio= is passed to
				// fromString as the state.
				int prioIndex = currentLine.indexOf(PRIO_EQUALS);
				if (prioIndex != -1) {
					int stateStartIndex = currentLine.indexOf(" ", prioIndex);
					int stateEndIndex = currentLine.length();
					String stateString = currentLine.substring(stateStartIndex, stateEndIndex);
					ThreadState state = ThreadState.fromString(stateString);
					thread.setState(state);
				}

			}
			thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));
			// the stack address range closes the line: "[0x0368b000..0x0368b7e4]"
			thread.setAddressSpace(ParserUtil.ploughFromLast(currentLine, "[", 1, "]"));
		} catch (Exception e) {
			// Any failure is logged and the partly filled thread is still returned, never null.
			s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}
		return thread;
	}
}
