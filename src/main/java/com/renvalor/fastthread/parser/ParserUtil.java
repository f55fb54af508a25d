/*
 * Gives the thread dump parsers their shared string cutting and per-line readers. The plough
 * methods cut text between markers. parseThreadName, parseIsDaemon and readValue read a thread's
 * first line, and the latter two look only past the quoted name. parseWaitingLock and
 * parseHeldLock turn lock lines of several dump formats into Lock objects on an FThread.
 * parseStacktrace drives them over the lines after a first line, peeking so the next thread's line
 * is left for the caller. removeLock, isLockPresent and getLockObjectName reuse these rules to
 * compare and label lock lines.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.parser.TopUnixParser;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Text cutting helpers shared by the parsers, and the thread dump line helpers: thread name, daemon
 * flag, key=value tokens, lock lines and the stack trace that follows a thread's first line. The
 * plough methods return null when the text or a marker is missing.
 */
public class ParserUtil {

	private final static Logger s_logger = LogManager.getLogger(ParserUtil.class);

	public static final String QUOTE = "\"";
	public static final String THREAD_STATE = "java.lang.Thread.State:";
	/**
	 * Skipped past the marker's start in parseStacktrace to reach the state text.
	 */
	public static final int THREAD_STATE_LEN = THREAD_STATE.length();
	public static final String DAEMON = "daemon";
	/**
	 * Removed by removeAt; the trailing space means only a real "at " prefix is removed.
	 */
	public static final String AT_SPACE = "at ";

	/**
	 * @return the text after the first start marker (skipping startLength characters from it) up to
	 *         the next end marker, e.g. ("a (b) c", "(", 1, ")") gives "b".
	 */
	public static String plough(String text, String start, int startLength, String end) {
		return plough(text, 0, start, startLength, end);
	}

	/**
	 * Same as {@link #plough(String, String, int, String)} but the start marker is searched from
	 * fromIndex.
	 */
	public static String plough(String text, int fromIndex, String start, int startLength, String end) {
		// Null arguments or a negative start index give null instead of an exception.
		if (text == null || start == null || end == null || fromIndex < 0) {
			return null;
		}
		int startIndex = text.indexOf(start, fromIndex);
		if (startIndex == -1) {
			return null;
		}
		// startLength counts from where the marker starts, not where it ends, so it may skip more
		// than the marker: ("key: value;", ":", 2, ";") starts at 5 and gives "value".
		startIndex += startLength;
		// A skip past the text's end gives null.
		if (startIndex > text.length()) {
			return null;
		}
		// The end marker is searched only after the skipped start, so the same character can open
		// and close the cut, as for quoted names.
		int endIndex = text.indexOf(end, startIndex);
		if (endIndex == -1) {
			return null;
		}
		return text.substring(startIndex, endIndex);
	}

	/**
	 * @return the text after the first start marker to the end of the text.
	 */
	public static String plough(String text, String start, int startLength) {
		if (text == null || start == null) {
			return null;
		}
		int startIndex = text.indexOf(start);
		// With the marker at the very end and its full length skipped, the result is an empty
		// string, e.g. ("12%", "%", 1); only a skip beyond the end gives null.
		if (startIndex == -1 || startIndex + startLength > text.length()) {
			return null;
		}
		return text.substring(startIndex + startLength);
	}

	/**
	 * @return the text from the first start marker, the marker included, to the end of the text,
	 *         e.g. ("app 42 00:00:01 java -jar a.jar", "java") gives "java -jar a.jar".
	 */
	public static String plough(String text, String start) {
		return plough(text, start, 0);
	}

	/**
	 * @return the text before the first end marker, e.g. ("12%", "%") gives "12".
	 */
	public static String ploughFromStart(String text, String end) {
		if (text == null || end == null) {
			return null;
		}
		int endIndex = text.indexOf(end);
		// Only the first end marker counts: ("1.5.2", ".") gives "1".
		return (endIndex == -1) ? null : text.substring(0, endIndex);
	}

	/**
	 * @return the text before the last marker, e.g. ("a.b.json", ".json", 5) gives "a.b".
	 */
	public static String ploughBeforeLastIndex(String text, String marker, int markerLength) {
		return StringParserUtil.ploughBeforeLastIndex(text, marker, markerLength);
	}

	/**
	 * @return the text after the last marker, e.g. ("a/b/c", "/", 1) gives "c".
	 */
	public static String ploughFromLast(String text, String marker, int markerLength) {
		return StringParserUtil.ploughFromLast(text, marker, markerLength);
	}

	/**
	 * @return the text after the last start marker up to the next end marker.
	 */
	public static String ploughFromLast(String text, String start, int startLength, String end) {
		if (text == null || start == null || end == null) {
			return null;
		}
		// The last start marker is found here, and plough then searches forward from it: ("(a)
		// (b)", "(", 1, ")") finds "(" at 4, starts at 5 and gives "b".
		int startIndex = text.lastIndexOf(start);
		if (startIndex == -1) {
			return null;
		}
		return plough(text, startIndex, start, startLength, end);
	}

	/**
	 * @return the text between the first pair of double quotes, e.g. "main" for
	 *         {@code "main" #1 prio=5}; null without a closing quote.
	 */
	public static String parseThreadName(String line) {
		return plough(line, QUOTE, QUOTE.length(), QUOTE);
	}

	/**
	 * Looks for a "daemon" token after the quoted thread name, so a thread named "my daemon" with
	 * no such token is not a daemon.
	 */
	public static Boolean parseIsDaemon(String line) {
		if (line == null) {
			return Boolean.FALSE;
		}
		// Tokens split on spaces, tabs and commas, so a "daemon," token followed by a comma still
		// counts.
		String rest = afterThreadName(line);
		StringTokenizer tokenizer = new StringTokenizer(rest, " \t,");
		while (tokenizer.hasMoreTokens()) {
			if (DAEMON.equals(tokenizer.nextToken())) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * @return the value of a whitespace separated key=value token, e.g. "5" for key "prio" in
	 *         "prio=5 os_prio=0"; the key must match the whole token key, so "prio" does not read
	 *         os_prio. Null when absent or empty.
	 */
	public static String readValue(String line, String key) {
		if (line == null || key == null) {
			return null;
		}
		String keyEquals = key + "=";
		StringTokenizer tokenizer = new StringTokenizer(afterThreadName(line));
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.startsWith(keyEquals) && token.length() > keyEquals.length()) {
				return token.substring(keyEquals.length());
			}
		}
		return null;
	}

	private static String afterThreadName(String line) {
		// The name ends at the second quote: "\"main\" #1 prio=5" gives " #1 prio=5". With fewer
		// than two quotes the whole line is returned.
		int nameStart = line.indexOf(QUOTE);
		int nameEnd = (nameStart == -1) ? -1 : line.indexOf(QUOTE, nameStart + 1);
		return (nameEnd == -1) ? line : line.substring(nameEnd + 1);
	}

	/** "<0x00000007d5f0b2a8> (a java.lang.Object)" in HotSpot lock lines. */
	private static final Pattern ANGLE_LOCK = Pattern.compile("<([^<>\\s]+)>\\s*(?:\\(a\\s+([^)]+)\\))?");
	/** "java.lang.Object@1b6d3586" or "java/lang/Object@0x00000000FFF2A5C0" after a marker. */
	private static final Pattern AT_LOCK = Pattern.compile("([\\w.$/\\[\\];]+)@(?:0x)?(\\p{XDigit}+)");
	/** Old javacore: "(in object 0x00FD3D38, a java/lang/Class)". */
	private static final Pattern IN_OBJECT = Pattern.compile("\\(in object (\\S+), a ([^)]+)\\)");

	/**
	 * Tried in order; a marker counts only when a '<' follows it on the line, otherwise the line
	 * falls through to the at-form markers. That is why "waiting on " appears in both lists.
	 */
	private static final String[] WAITING_ANGLE_MARKERS = { "waiting to lock ", "waiting on ", "parking to wait for ",
			"waiting to re-lock in wait() " };
	/**
	 * The leading spaces matter: " WAITING on " does not match inside "TIMED_WAITING on", which is
	 * left to " TIMED_WAITING on ". The lock must start right after the marker.
	 */
	private static final String[] WAITING_AT_MARKERS = { "Blocked on: ", "Waiting on: ", "Parked on: ", " BLOCKED on ",
			" WAITING on ", " TIMED_WAITING on ", "blocked on ", "waiting on ", "-- Blocked trying to get lock: ",
			"-- Waiting for notification on: ", "-- Parking to wait for: " };

	/**
	 * Reads the lock a thread waits for from a line and adds it once to the thread's waiting locks.
	 * Understands HotSpot lock lines ("waiting to lock", "waiting on", "parking to wait for"), the
	 * ThreadMXBean form ("Id=12 BLOCKED on java.lang.Object@1b6d3586"), javacore 3XMTHREADBLOCK
	 * lines and JRockit "--" lines.
	 *
	 * @return true when the line named a waiting lock.
	 */
	public static boolean parseWaitingLock(String line, FThread thread) {
		try {
			if (line == null || thread == null) {
				return Boolean.FALSE;
			}
			// Angle forms go first, then the in-object form, then the at forms. E.g. "- waiting to
			// lock <0x1> (a java.lang.Object)" adds a lock with id 0x1 and details
			// java.lang.Object.
			for (String marker : WAITING_ANGLE_MARKERS) {
				int index = line.indexOf(marker);
				if (index != -1 && line.indexOf('<', index) != -1) {
					// The angle match is searched from the marker, so a '<' earlier on the line is
					// not taken. If no lock reads there, the method returns false without trying
					// the other forms.
					return addLock(thread, readAngleLock(line, index), Boolean.FALSE);
				}
			}
			Matcher inObject = IN_OBJECT.matcher(line);
			if (inObject.find()) {
				// "(in object 0x00FD3D38, a java/lang/Class)" gives id 0x00FD3D38 and class
				// java/lang/Class.
				return addLock(thread, new Lock(inObject.group(1), inObject.group(2).trim()), Boolean.FALSE);
			}
			for (String marker : WAITING_AT_MARKERS) {
				int index = line.indexOf(marker);
				if (index != -1) {
					Lock lock = readAtLock(line, index + marker.length());
					// A marker without an at-form lock right after it does not stop the scan;
					// later markers are still tried.
					if (lock != null) {
						return addLock(thread, lock, Boolean.FALSE);
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse waiting lock: " + line + ", because: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Reads a lock the thread holds and adds it once to its held locks: "- locked <id> (a X)", an
	 * ownable synchronizer line "- <id> (a X)", the ThreadMXBean "- locked X@hash" and locked
	 * synchronizer "- X@hash", javacore "(entered lock: X@0x.., entry count" and JRockit "-- Holding
	 * lock: X@0x..".
	 *
	 * @return true when the line named a held lock.
	 */
	public static boolean parseHeldLock(String line, FThread thread) {
		try {
			if (line == null || thread == null) {
				return Boolean.FALSE;
			}
			String trimmed = line.trim();
			int index = trimmed.indexOf("locked <");
			// A line that also says "waiting" is never taken as a held angle lock.
			if (index != -1 && !trimmed.contains("waiting")) {
				return addLock(thread, readAngleLock(trimmed, index), Boolean.TRUE);
			}
			// Ownable synchronizer lines have no verb, e.g. "- <0x2> (a X)", so the angle match
			// starts at the beginning of the line.
			if (trimmed.startsWith("- <")) {
				return addLock(thread, readAngleLock(trimmed, 0), Boolean.TRUE);
			}
			// The first marker found decides, even when no lock follows it. " locked " catches the
			// ThreadMXBean line "- locked java.lang.Object@1b6d3586".
			for (String marker : new String[] { "entered lock: ", "-- Holding lock: ", " locked " }) {
				index = trimmed.indexOf(marker);
				if (index != -1) {
					return addLock(thread, readAtLock(trimmed, index + marker.length()), Boolean.TRUE);
				}
			}
			// A bare "- X@hash" (one token after the dash) is read as a locked synchronizer; a
			// space after position 2 rules out other dash lines.
			if (trimmed.startsWith("- ") && trimmed.indexOf(' ', 2) == -1 && trimmed.indexOf('@') != -1) {
				return addLock(thread, readAtLock(trimmed, 2), Boolean.TRUE);
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse held lock: " + line + ", because: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	private static Lock readAngleLock(String line, int fromIndex) {
		Matcher matcher = ANGLE_LOCK.matcher(line);
		// find(fromIndex) resets the matcher and begins at the marker. The "(a X)" part is
		// optional, so "<0x1>" alone gives a lock with null details.
		if (!matcher.find(fromIndex)) {
			return null;
		}
		String details = matcher.group(2);
		return new Lock(matcher.group(1), (details != null) ? details.trim() : null);
	}

	private static Lock readAtLock(String line, int fromIndex) {
		if (fromIndex >= line.length()) {
			return null;
		}
		Matcher matcher = AT_LOCK.matcher(line.substring(fromIndex));
		// lookingAt anchors the match at the marker's end, so any text between the marker and the
		// lock gives null.
		if (!matcher.lookingAt()) {
			return null;
		}
		// The id is everything after the @, any 0x included: "java/lang/Object@0x00000000FFF2A5C0"
		// gives id 0x00000000FFF2A5C0 and class java/lang/Object, while
		// "java.lang.Object@1b6d3586" gives 1b6d3586.
		String id = matcher.group(0).substring(matcher.group(1).length() + 1);
		return new Lock(id, matcher.group(1));
	}

	private static boolean addLock(FThread thread, Lock lock, boolean isHeld) {
		// A lock without a valid id is dropped and reported as no lock.
		if (lock == null || !StringUtil.isValid(lock.getLockId())) {
			return Boolean.FALSE;
		}
		// A lock equal to one already listed is not added again, but the line still counts as
		// naming a lock, so duplicates also return true.
		if (isHeld) {
			if (thread.getHeldLocks() == null || !thread.getHeldLocks().contains(lock)) {
				thread.addheldLock(lock);
			}
		} else if (thread.getWaitingLocks() == null || !thread.getWaitingLocks().contains(lock)) {
			thread.addWaitingLock(lock);
		}
		return Boolean.TRUE;
	}

	/**
	 * Moves the frames and lock lines that follow a thread's first line into its stack trace
	 * (trimmed), reading its locks. The state is read from a "java.lang.Thread.State:" line and the
	 * held locks from the locked synchronizers section, neither of which goes into the stack trace.
	 * It stops, without consuming the line, at the next first line of this parser, at a line the
	 * parser aborts on, at the start of a new thread dump, of a timestamp, of heap stats or of top
	 * data. A blank line ends the thread unless the thread's own sections continue after it (state
	 * line, locked synchronizers).
	 */
	public static void parseStacktrace(PeekingIterator<String> iterator, FThread thread, FastThreadParser parser) {
		if (iterator == null || thread == null) {
			return;
		}
		// Once a locked synchronizers header is seen, the rest of this thread's lines stay out of
		// the stack trace but are still read for locks.
		boolean inSynchronizers = false;
		while (iterator.hasNext()) {
			// Peeked first, so a line that ends this thread stays in the iterator for the caller.
			String line = iterator.peek();
			if (!StringUtil.isValid(line)) {
				// The blank line is consumed. The thread goes on only if the next line starts its
				// state or locked synchronizers section, so a second blank line or a frame after
				// it ends the thread.
				iterator.next();
				if (iterator.hasNext() && isThreadSectionAfterBlank(iterator.peek())) {
					continue;
				}
				return;
			}
			// Checked after the blank test, so the parser's rules only ever see non-blank lines.
			if (isEndOfThread(line, parser)) {
				return;
			}
			iterator.next();
			String stackLine = line.trim();
			int stateIndex = stateIndex(stackLine);
			// E.g. "java.lang.Thread.State: BLOCKED (on object monitor)" passes " BLOCKED (on
			// object monitor)" to fromString. An unreadable state keeps the thread's earlier one,
			// and the line never enters the stack trace.
			if (stateIndex != -1) {
				ThreadState state = ThreadState.fromString(stackLine.substring(stateIndex + THREAD_STATE_LEN));
				if (state != null && state != ThreadState.UNABLE_DETERMINE) {
					thread.setState(state);
				}
				continue;
			}
			// the state line is taken above, so only a locked synchronizers section starts here
			inSynchronizers = inSynchronizers || isThreadSectionAfterBlank(stackLine);
			if (!inSynchronizers) {
				thread.addStackTraceLine(stackLine);
			}
			// Each kept line, frames included, is tried as a waiting lock first and only then as a
			// held one, so one line adds at most one lock.
			if (!parseWaitingLock(stackLine, thread)) {
				parseHeldLock(stackLine, thread);
			}
		}
	}

	private static boolean isThreadSectionAfterBlank(String line) {
		if (!StringUtil.isValid(line)) {
			return Boolean.FALSE;
		}
		String trimmed = line.trim();
		return trimmed.startsWith(THREAD_STATE) || trimmed.startsWith("Locked ownable synchronizers")
				|| trimmed.startsWith("Number of locked synchronizers");
	}

	private static boolean isEndOfThread(String line, FastThreadParser parser) {
		// The parser's own first-line and abort rules go first. After them, the start of another
		// dump, a timestamp, heap stats or top data ends the thread whatever the parser; a null
		// parser skips only the first check.
		if (parser != null && (parser.isFirstLine(line) || parser.abortProcessingThread(line))) {
			return Boolean.TRUE;
		}
		return NewThreadDumpParser.isNewThreadDumpStart(line) || NewThreadDumpParser.parseDate(line) != null
				|| HeapStatsParser.isHeapStatsStart(line) || TopUnixParser.isTopDataStart(line);
	}

	/**
	 * @return the line without its leading "at " (after trimming), or the trimmed line when it has
	 *         none.
	 */
	public static String removeAt(String line) {
		if (line == null) {
			return null;
		}
		String trimmed = line.trim();
		// "\tat java.lang.Thread.run(Thread.java:748)" gives
		// "java.lang.Thread.run(Thread.java:748)".
		return trimmed.startsWith(AT_SPACE) ? trimmed.substring(AT_SPACE.length()) : trimmed;
	}

	/**
	 * An angle address needs the 0x prefix; an at-address may have it or not.
	 */
	private static final Pattern LOCK_ADDRESS = Pattern.compile("<0x\\p{XDigit}+>|@(?:0x)?\\p{XDigit}+");

	/**
	 * Drops the object addresses of a lock line ("<0x000000071a1b2c40>", "@1b6d3586"), so the same
	 * stack taken in two dumps or on two objects reads the same. Other lines are returned as they
	 * are.
	 */
	public static String removeLock(String line) {
		if (line == null || !isLockPresent(line)) {
			return line;
		}
		// "- locked <0x000000071a1b2c40> (a java.lang.Object)" becomes "- locked  (a
		// java.lang.Object)", keeping both spaces around the removed address.
		return LOCK_ADDRESS.matcher(line).replaceAll("");
	}

	/**
	 * True for a lock line of a stack: it starts with "-" and names a lock, e.g. "- locked <0x..>
	 * (a X)", "- parking to wait for <0x..>", "- <0x..> (a X)", "-- Blocked trying to get lock".
	 */
	public static boolean isLockPresent(String line) {
		if (line == null) {
			return Boolean.FALSE;
		}
		String trimmed = line.trim();
		// Frame lines start with "at", so the dash test separates lock lines from frames; the
		// keyword test, run in lower case, then drops dash lines that name no lock.
		if (!trimmed.startsWith("-")) {
			return Boolean.FALSE;
		}
		String lowercase = trimmed.toLowerCase();
		return lowercase.contains("<") || lowercase.contains("lock") || lowercase.contains("wait")
				|| lowercase.contains("park") || lowercase.contains("@");
	}

	/**
	 * @return the index of "java.lang.Thread.State:" in the line, -1 when absent.
	 */
	public static int stateIndex(String line) {
		return (line == null) ? -1 : line.indexOf(THREAD_STATE);
	}

	/**
	 * @return the class of the object a lock line names, e.g. "java.lang.Object" for "- locked
	 *         <0x1> (a java.lang.Object)"; null when the line names no lock.
	 */
	public static String getLockObjectName(String line) {
		if (line == null) {
			return null;
		}
		// A scratch FThread takes the parsed lock, so the line is read by the same rules as in
		// parseStacktrace without touching a real thread. Waiting forms are tried before held
		// ones. The details come from the "(a X)" part or the at-form class, and are null for "-
		// <0x1>" alone.
		FThread probe = new FThread();
		if (parseWaitingLock(line, probe)) {
			return probe.getWaitingLocks().get(0).getLockDetails();
		}
		if (parseHeldLock(line, probe)) {
			return probe.getHeldLocks().get(0).getLockDetails();
		}
		return null;
	}
}
