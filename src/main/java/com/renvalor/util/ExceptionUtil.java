/*
 * Formats throwables for logging, either as the full printed stack trace or as a short form of at
 * most five frames; both give the text "null" for a null throwable.
 */
package com.renvalor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for the logs.
 */
public class ExceptionUtil {

	private static final int BRIEF_FRAMES = 5;

	/**
	 * @return the whole stack trace of the throwable, causes included.
	 */
	public static String getDetails(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringWriter writer = new StringWriter();
		// printStackTrace also writes causes and suppressed exceptions, so this text can run long.
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * @return the throwable's class and message with its first few frames.
	 */
	public static String getBriefDetails(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringBuilder text = new StringBuilder(t.toString());
		StackTraceElement[] frames = t.getStackTrace();
		// Only the throwable's own frames are taken, never its causes; a trace of three frames
		// gives three lines.
		for (int i = 0; i < Math.min(BRIEF_FRAMES, frames.length); i++) {
			text.append("\n\tat ").append(frames[i]);
		}
		return text.toString();
	}
}
