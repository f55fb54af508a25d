package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;

/**
 * Parses tab separated top lines: the thread name comes first, the thread id
 * second last and the thread state last.
 */
public class ThreadLineParser11 extends BaseFastThreadParser {

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		// Fields are split on two consecutive tabs, or on single tabs when that yields fewer
		// than two fields, so that index length - 2 is not negative.
		String tokens[] = currentLine.split("\t\t");
		if (tokens.length < 2) {
			tokens = currentLine.split("\t");
		}
		FThread thread = new FThread();
		String name = tokens[0];
		thread.setName(name);
		int stateTokenIndex = tokens.length - 1;
		String stateString = tokens[stateTokenIndex];
		ThreadState state = ThreadState.fromString(stateString);
		thread.setState(state);
		// thread id is the second last token
		int idTokenIndex = tokens.length - 2;
		String threadId = tokens[idTokenIndex];
		thread.setThreadId(threadId);
		return thread;
	}

	@Override
	public boolean isFirstLine(String currentLine) {
		// Example: "main\t\t1\t\tRUNNABLE" splits on single tabs into five tokens with empty ones
		// in between, and the last one, RUNNABLE, decides.
		String tokens[] = currentLine.split("\t");

		if (tokens == null || tokens.length < 2) {
			return false;
		}

		// the last token must be a thread state
		int stateTokenIndex = tokens.length - 1;
		String stateString = tokens[stateTokenIndex];

		ThreadState state = ThreadState.fromString(stateString);

		if (state != ThreadState.UNABLE_DETERMINE) {
			return true;
		}

		return false;
	}
}
