/*
 * Builds the wording of each problem the thread dump report finds, one static builder per pattern,
 * and hands the texts to ProblemPrinter.buildProblemCountDescription with a severity and a
 * Pattern. Each builder first composes one plain sentence. It HTML-escapes the sentence whenever
 * it holds a thread name, class name or error message. It then appends a link only in the two
 * header slots, so the inline, detailed and API texts stay link-free. The private helpers name and
 * plural keep thread naming and "s" endings consistent across builders.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;

/**
 * Words the problems the thread dump report finds, one builder per pattern. Each gives the inline
 * text (where the problem shows in its section), the header text (the problem list on top, with
 * the link to the threads when there is one), the detailed text, the API text (plain) and the
 * ycrash header. The problem is recorded only when the caller passes it to
 * ProblemPrinter.addProblemCount.
 */
public class PCDescriptionFactory {

	/** Closes the anchor tags the report builders open ("&lt;a ...&gt;&lt;u&gt;"). */
	public static final String ANCHOR_END = "</u></a>";

	/**
	 * A thread that throws an exception. anchorTag opens the link to the thread's page.
	 */
	public static ProblemCountDescription builExceptionDesc(FThread thread, ExceptionCode exceptionCode, String anchorTag, ProblemPrinter pc) {
		// Thread name and error message are free text, so the whole sentence is escaped below; the
		// plain version is kept for the API slot.
		String text = "'" + name(thread) + "'" + exceptionCode.errorMsg(thread);
		// Escaping must happen before the anchor is appended, or the link's own tags would be
		// escaped into visible text.
		String html = Beautician.escapeHtml(text);
		// Only the header slots carry the link. The inline and detailed slots get the bare escaped
		// text.
		String header = html + " " + anchorTag + "See stacktrace." + ANCHOR_END;
		return pc.buildProblemCountDescription(Severity.WARNING, Pattern.EXCEPTION, html, header, html, text, header);
	}

	/**
	 * count threads with more than 400 stack lines. anchorTag opens the link to those threads.
	 */
	public static ProblemCountDescription buildLengthStackDescription(int count, StringBuilder anchorTag, ProblemPrinter pc) {
		// The verb follows the count: 1 gives "1 thread has" and 3 gives "3 threads have"; 0 takes
		// the plural, "0 threads have".
		String text = count + " thread" + plural(count) + " ha" + (count == 1 ? "s" : "ve")
				+ " a stack trace of more than 400 lines. Deep recursion like this can end in a StackOverflowError.";
		// The StringBuilder is turned into its string by concatenation, so later changes to it do
		// not reach this header.
		String header = text + " " + anchorTag + "See the threads." + ANCHOR_END;
		// No escaping is needed here: the text holds only a number and fixed words, so the same
		// string fills the plain and HTML slots.
		return pc.buildProblemCountDescription(Severity.WARNING, Pattern.LENGTHY_THREADS, text, header, text, text, header);
	}

	/**
	 * A thread that uses more CPU than the threshold all through the top data. link opens the
	 * link to the thread's page.
	 */
	public static ProblemCountDescription buildTopDataCPUDesc(FThread thread, String link, ProblemPrinter pc) {
		// The plain text keeps the raw name; only the HTML variant on the next line escapes it.
		// The number and fixed words never need escaping.
		String text = "'" + name(thread) + "' thread is consuming " + thread.getAvgCPU() + "% CPU.";
		String html = "'" + Beautician.escapeHtml(name(thread)) + "' thread is consuming " + thread.getAvgCPU() + "% CPU.";
		String header = html + " " + link + "See stacktrace." + ANCHOR_END;
		return pc.buildProblemCountDescription(Severity.DANGER, Pattern.TOP_DATA, html, header, html, text, header);
	}

	/**
	 * threadCount threads waiting on each other's locks (deadlock).
	 */
	public static ProblemCountDescription buildDeadLockDesc(int threadCount, ProblemPrinter pc) {
		// The count is not run through plural, since a deadlock always involves at least two
		// threads in this wording.
		String text = threadCount + " threads are in deadlock. They will never make progress; the JVM must be restarted to free them.";
		return pc.buildProblemCountDescription(Severity.DANGER, Pattern.DEADLOCK, text, text, text, text, text);
	}

	/**
	 * A cycle of threadCount threads, each waiting for a lock the next one holds.
	 */
	public static ProblemCountDescription buildCircularDeadLockDesc(int threadCount, ProblemPrinter pc) {
		String text = threadCount + " threads are in a circular deadlock: each waits for a lock that the next one holds.";
		return pc.buildProblemCountDescription(Severity.DANGER, Pattern.CIRCULAR_DEADLOCK, text, text, text, text, text);
	}

	/**
	 * The finalizer thread is blocked by other threads.
	 */
	public static ProblemCountDescription buildLeprechaunTrapDesc(int blockerCount, ProblemPrinter pc) {
		// With blockerCount 1 this reads "blocked by 1 thread."; any other count, 0 included, adds
		// "s".
		String text = "Finalizer thread is blocked by " + blockerCount + " thread" + plural(blockerCount)
				+ ". Objects waiting for finalization pile up in memory and can cause an OutOfMemoryError.";
		return pc.buildProblemCountDescription(Severity.DANGER, Pattern.LEPRECHAUN_TRAP, text, text, text, text, text);
	}

	/**
	 * The finalizer thread is running an application's finalize() method.
	 */
	public static ProblemCountDescription buildNomadFinalizerDesc(String finalizeClass, ProblemPrinter pc) {
		// A null class name falls back to a generic phrase rather than printing "null".
		String text = "Finalizer thread is running the finalize() method of " + (finalizeClass != null ? finalizeClass : "an application class")
				+ ". A slow finalize() method delays the release of memory.";
		// Class names can contain characters such as '<' or '$', so only the escaped text goes
		// into the HTML slots.
		String html = Beautician.escapeHtml(text);
		return pc.buildProblemCountDescription(Severity.WARNING, Pattern.NOMAD_FINALIZER, html, html, html, text, html);
	}

	/**
	 * blocker holds a lock that blockedCount threads wait for, directly or through other threads.
	 */
	public static ProblemCountDescription buildTrafficJamDesc(FThread blocker, int blockedCount, ProblemPrinter pc) {
		// With a thread named "a<b" and count 2, the plain text is "'a<b' thread is blocking 2
		// threads." and the HTML slots get "&lt;" in place of '<'.
		String text = "'" + name(blocker) + "' thread is blocking " + blockedCount + " thread" + plural(blockedCount) + ".";
		String html = Beautician.escapeHtml(text);
		return pc.buildProblemCountDescription(Severity.WARNING, Pattern.TRAFFIC_JAM, html, html, html, text, html);
	}

	/**
	 * count threads that WebLogic marks STUCK.
	 */
	public static ProblemCountDescription buildWeblogicStuckDesc(int count, ProblemPrinter pc) {
		// The verb follows the count the same way as the thread noun: 1 gives "is", any other
		// count gives "are".
		String text = count + " thread" + plural(count) + " " + (count == 1 ? "is" : "are") + " in WebLogic's STUCK state.";
		return pc.buildProblemCountDescription(Severity.DANGER, Pattern.WEBLOGIC_STUCK_THREADS, text, text, text, text, text);
	}

	/**
	 * count threads stay RUNNABLE in the same code in every dump (thread mill).
	 */
	public static ProblemCountDescription buildThreadMillDesc(int count, ProblemPrinter pc) {
		String text = count + " thread" + plural(count) + " kept running the same code in every thread dump. They may be looping and consuming CPU.";
		return pc.buildProblemCountDescription(Severity.WARNING, Pattern.THREAD_MILL, text, text, text, text, text);
	}

	/**
	 * count threads stay BLOCKED in the same code in every dump (atherosclerosis).
	 */
	public static ProblemCountDescription buildAtherosclerosisDesc(int count, ProblemPrinter pc) {
		String text = count + " thread" + plural(count) + " stayed BLOCKED in the same code in every thread dump. The application may be unresponsive.";
		return pc.buildProblemCountDescription(Severity.DANGER, Pattern.ATHEROSCLEROSIS, text, text, text, text, text);
	}

	/**
	 * count threads became blocked since the previous dump (additives).
	 */
	public static ProblemCountDescription buildAdditivesDesc(int count, ProblemPrinter pc) {
		String text = count + " more thread" + plural(count) + " got blocked from one thread dump to the next.";
		return pc.buildProblemCountDescription(Severity.WARNING, Pattern.ADDITIVES, text, text, text, text, text);
	}

	/**
	 * A null thread yields an empty name, so the texts read "'' thread ..." instead of failing.
	 */
	private static String name(FThread thread) {
		return thread == null ? "" : thread.getSmartName();
	}

	/**
	 * Only exactly 1 is singular; 0 and negative counts get "s".
	 */
	private static String plural(int count) {
		return count == 1 ? "" : "s";
	}
}
