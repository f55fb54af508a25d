/*
 * Works on parsed FThread objects and their stack lines: it finds a thread by some id, picks
 * threads by state out of SameTypeThreads groups, walks lock trees, and classifies threads as
 * JVM-internal, RMI or misleadingly RUNNABLE. Stack parsing rests on toFrame, which turns an "at "
 * line, a forced "- ... @bci=" line or a bare frame into frame text without a module prefix.
 * getMethodName, getClassName, firstFrame and the current-method helpers all build on toFrame. All
 * methods are static and keep no state, and most of them answer null or false for null input
 * instead of throwing.
 */
package com.renvalor.fastthread.util;

import com.renvalor.entity.Pair;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.framework.tree.DepthFirstTraverser;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread lookup and classification helpers. The finalizer thread helpers are in
 * {@link ThreadUtilFinalize}.
 */
public class ThreadUtil {

	private final static Logger s_logger = LogManager.getLogger(ThreadUtil.class);

	public static final String AT = "at ";
	public static final String FORCED_FRAME = "- ";
	public static final String BCI = "@bci=";
	/**
	 * The whole trimmed line must be a name made of word characters, '$', '.', '@', '/', '<' or
	 * '>', followed by one parenthesised group with no nested parentheses, e.g. "a.B.c(B.java:3)".
	 */
	private static final Pattern FRAME = Pattern.compile("[\\w$.@/<>]+\\([^()]*\\)");
	/**
	 * Matches from the line start through a module part that ends in "@.../" or "//", with no '/'
	 * or '(' before it. A plain "java.lang.Thread.run(Thread.java:1)" has no '@' or "//" before
	 * its '(' and is left unchanged.
	 */
	private static final Pattern MODULE_PREFIX = Pattern.compile("^[^/(]*(@[^/(]*/|//)");

	/**
	 * Names (or name starts) of the threads the JVM runs for itself: GC, JIT compiler, VM and signal
	 * threads.
	 */
	public static final String[] JVM_THREAD_NAMES = { "VM Thread", "VM Periodic Task Thread", "GC ", "GC task",
			"G1 ", "Gang worker", "Concurrent Mark", "Parallel GC", "Parallel CMS", "Surrogate Locker",
			"C1 CompilerThread", "C2 CompilerThread", "CompilerThread", "JIT Compilation", "Signal Dispatcher",
			"Signal Reporter", "Service Thread", "Sweeper thread", "Monitor Deflation Thread",
			"Notification Thread", "Attach Listener", "Reference Handler", "ZDirector", "ZDriver", "ZStat",
			"ZWorker", "ZUncommitter", "Shenandoah", "Common-Cleaner" };

	/**
	 * Top frames of threads that the JVM reports RUNNABLE while they wait for I/O or the JVM.
	 */
	public static final String[] WAITING_RUNNABLE_METHODS = { "socketRead0", "socketAccept", "accept0", "Net.accept",
			"epollWait", "EPoll.wait", "KQueue.poll", "kevent0", "poll0", "Net.poll", "SocketDispatcher.read0",
			"FileDispatcherImpl.read0", "FileInputStream.readBytes", "waitForReferencePendingList", "socketConnect",
			"connect0", "receive0", "peekData", "NioSocketImpl.timedRead", "NioSocketImpl.park" };

	/**
	 * Finds a thread of the dump by unique id, thread id, native id (hex or decimal) or name, in that
	 * order of fields for each thread. An id such as "J9VMThread:0x1A" also matches by the part
	 * after the colon, and a Base64 encoded id (as report links carry it) is decoded when nothing
	 * matches as given.
	 *
	 * @return the first thread in dump order that matches, or null.
	 */
	public static FThread findThread(ThreadDump threadDump, String id) {
		if (threadDump == null || threadDump.getThreads() == null || !StringUtil.isValid(id)) {
			return null;
		}
		// The full trimmed id is tried first, so an exact name that contains a colon wins over the
		// suffix retry.
		FThread thread = findThreadById(threadDump.getThreads(), id.trim());
		if (thread == null && id.indexOf(':') != -1) {
			// Only the text after the last colon is used, so "J9VMThread:0x1A" is retried as
			// "0x1A".
			thread = findThreadById(threadDump.getThreads(), id.substring(id.lastIndexOf(':') + 1).trim());
		}
		if (thread == null) {
			try {
				// The untrimmed id is decoded, and a decoded value equal to the input is skipped
				// because it would repeat the first search. A decode failure simply leaves the
				// thread null.
				String decodedId = CodecUtil.base64Decode(id);
				if (StringUtil.isValid(decodedId) && !decodedId.equals(id)) {
					thread = findThreadById(threadDump.getThreads(), decodedId);
				}
			} catch (Exception e) {
				// not Base64: no such thread
			}
		}
		return thread;
	}

	private static FThread findThreadById(List<FThread> threads, String id) {
		for (FThread thread : threads) {
			if (thread == null) {
				continue;
			}
			// The test is exact, case-sensitive equality. List order is checked before field
			// order, so an earlier thread whose name equals the id beats a later thread whose
			// thread id does.
			if (id.equals(thread.uniqueId()) || id.equals(thread.getTId()) || id.equals(thread.getNativeId())
					|| id.equals(thread.getNativeIdDecimal()) || id.equals(thread.getName())) {
				return thread;
			}
		}
		return null;
	}

	/**
	 * A thread is valid when it has a name or a thread id.
	 */
	public static boolean isThreadValid(FThread thread) {
		if (thread == null) {
			return Boolean.FALSE;
		}
		// A name of "NOT_SET" counts as no name, so such a thread is valid only if it has a thread
		// id.
		boolean hasName = StringUtil.isValid(thread.getName()) && !"NOT_SET".equals(thread.getName());
		return hasName || StringUtil.isValid(thread.getTId());
	}

	/**
	 * @return the BLOCKED threads plus the threads of other states that wait for a lock (for example
	 *         WAITING on a ReentrantLock), or null when there are none.
	 */
	public static List<FThread> getAllBlockedThreads(List<SameTypeThreads> threadStates) {
		if (threadStates == null) {
			return null;
		}
		List<FThread> blockedThreads = new ArrayList<FThread>();
		for (SameTypeThreads sameStateThreads : threadStates) {
			if (sameStateThreads == null || sameStateThreads.getThreads() == null) {
				continue;
			}
			// In the BLOCKED group every thread is taken; in other groups, only threads holding at
			// least one waiting lock are taken.
			boolean isBlockedState = ThreadState.BLOCKED.toString().equals(sameStateThreads.getType());
			for (FThread thread : sameStateThreads.getThreads()) {
				if (isBlockedState || (thread.getWaitingLocks() != null && thread.getWaitingLocks().size() > 0)) {
					blockedThreads.add(thread);
				}
			}
		}
		// An empty result is returned as null, so callers must test for null rather than
		// emptiness.
		return (blockedThreads.size() > 0) ? blockedThreads : null;
	}

	/**
	 * @return the threads in state BLOCKED, or null when there are none.
	 */
	public static List<FThread> getBlockedThreads(List<SameTypeThreads> threadStates) {
		return getThreads(threadStates, ThreadState.BLOCKED);
	}

	public static List<FThread> getRunnableThreads(List<SameTypeThreads> threadStates) {
		return getThreads(threadStates, ThreadState.RUNNABLE);
	}

	public static List<FThread> getWaitingThreads(List<SameTypeThreads> threadStates) {
		return getThreads(threadStates, ThreadState.WAITING);
	}

	public static List<FThread> getTimedWaitingThreads(List<SameTypeThreads> threadStates) {
		return getThreads(threadStates, ThreadState.TIMED_WAITING);
	}

	private static List<FThread> getThreads(List<SameTypeThreads> threadStates, ThreadState state) {
		if (threadStates == null) {
			return null;
		}
		for (SameTypeThreads sameStateThreads : threadStates) {
			// Only the first group whose type equals the state's name is used; later groups of the
			// same type are ignored.
			if (sameStateThreads != null && state.toString().equals(sameStateThreads.getType())) {
				return sameStateThreads.getThreads();
			}
		}
		return null;
	}

	/**
	 * @return the roots of the transitive lock trees in which the given thread (the finalizer) is
	 *         blocked, i.e. appears below the root; null when there are none.
	 */
	public static List<Node<FThread>> getBlockedThreadRootNodes(List<Node<FThread>> transitiveLocks, FThread thread) {
		if (transitiveLocks == null || thread == null) {
			return null;
		}
		List<Node<FThread>> rootNodes = new ArrayList<Node<FThread>>();
		for (Node<FThread> rootNode : transitiveLocks) {
			// Each tree is flattened depth first and its root is skipped, so a thread that is only
			// the root does not count as blocked in that tree. The break adds each matching root
			// once.
			List<Node<FThread>> nodes = new DepthFirstTraverser<FThread>().traverseAndGetNodes(rootNode);
			for (Node<FThread> node : nodes) {
				if (node != rootNode && thread.equals(node.getEntity())) {
					rootNodes.add(rootNode);
					break;
				}
			}
		}
		return (rootNodes.size() > 0) ? rootNodes : null;
	}

	/**
	 * @return el0: the number of nodes of the tree under the node (itself included); el1: the depth
	 *         of that tree (1 for a leaf).
	 */
	public static Pair<Integer, Integer> nodeCount(Node<?> node) {
		if (node == null) {
			// A null child counts as zero nodes and depth 0, which makes a leaf come out at depth
			// 1.
			return new Pair<Integer, Integer>(0, 0);
		}
		int count = 1;
		int depth = 0;
		if (node.getChildNodes() != null) {
			for (Node<?> childNode : node.getChildNodes()) {
				Pair<Integer, Integer> childCount = nodeCount(childNode);
				count += childCount.el0;
				depth = Math.max(depth, childCount.el1);
			}
		}
		// For a root with two leaf children, each leaf returns (1,1), so the count is 1+1+1=3 and
		// the depth is max(1,1)+1=2.
		return new Pair<Integer, Integer>(count, depth + 1);
	}

	/**
	 * @return the method of a stack frame line, e.g. "java.lang.Object.wait" for "at
	 *         java.lang.Object.wait(java.base@17/Native Method)"; a forced thread dump frame ("-
	 *         java.lang.Object.wait(long) @bci=0") when forcedFormatted. A module prefix
	 *         ("java.base@17/") is dropped. A line that is not a frame is returned trimmed.
	 */
	public static String getMethodName(String stackLine, boolean forcedFormatted) {
		if (stackLine == null) {
			return null;
		}
		String frame = toFrame(stackLine, forcedFormatted);
		if (frame == null) {
			return stackLine.trim();
		}
		// For "at x.Y.z(Y.java:3)" the frame is "x.Y.z(Y.java:3)" and the name is the text before
		// its first '(', "x.Y.z".
		int braceIndex = frame.indexOf('(');
		return (braceIndex == -1) ? frame.trim() : frame.substring(0, braceIndex).trim();
	}

	/**
	 * @return the frame text without its "at " (or forced "- ") prefix, or null for a line that is
	 *         not a frame.
	 */
	private static String toFrame(String stackLine, boolean forcedFormatted) {
		String trimmed = stackLine.trim();
		String frame = null;
		if (trimmed.startsWith(AT)) {
			frame = trimmed.substring(AT.length()).trim();
		} else if (forcedFormatted && trimmed.startsWith(FORCED_FRAME) && trimmed.contains(BCI)) {
			frame = trimmed.substring(FORCED_FRAME.length()).trim();
		} else if (FRAME.matcher(trimmed).matches()) {
			// a frame written without "at ", as StackTraceElement prints it (Jolokia dumps)
			frame = trimmed;
		}
		// "java.base@17.0.15/java.lang.Object.wait(..)" or "app//Main.main(..)" (ThreadMXBean)
		return (frame == null) ? null : MODULE_PREFIX.matcher(frame).replaceFirst("");
	}

	/**
	 * @return the class of a stack frame line, e.g. "java.lang.IllegalStateException" for "at
	 *         java.lang.IllegalStateException.&lt;init&gt;(IllegalStateException.java:55)"; null
	 *         for a line that is not a frame.
	 */
	public static String getClassName(String stackLine) {
		// The line is always parsed as forced format, so a "- ... @bci=" line yields a class even
		// when the thread is not marked forced.
		if (stackLine == null || toFrame(stackLine, Boolean.TRUE) == null) {
			return null;
		}
		String method = getMethodName(stackLine, Boolean.TRUE);
		int dotIndex = method.lastIndexOf('.');
		// The class is everything before the last dot of the method, so "a.B.c" gives "a.B"; a
		// method with no dot, or with its only dot first, gives null.
		return (dotIndex <= 0) ? null : method.substring(0, dotIndex);
	}

	/**
	 * @return the method of the thread's first stack frame, e.g. "java.lang.Thread.sleep"; null
	 *         when the thread has no frame.
	 */
	public static String getCurrentMethodName(FThread thread) {
		String frame = firstFrame(thread);
		return (frame == null) ? null : getMethodName(frame, thread.isForcedFormatted());
	}

	/**
	 * @return the thread's first stack frame as shown to users, e.g.
	 *         "java.lang.Thread.sleep(java.base@17/Native Method)"; null when the thread has no
	 *         frame.
	 */
	public static String getUICurrentMethodName(FThread thread) {
		String frame = firstFrame(thread);
		// Unlike getCurrentMethodName, this keeps the argument and file/line part and drops only
		// the prefix and the module.
		return (frame == null) ? null : toFrame(frame, thread.isForcedFormatted());
	}

	private static String firstFrame(FThread thread) {
		if (thread == null || thread.getStackTrace() == null || thread.getStackTrace().getStackLines() == null) {
			return null;
		}
		for (String stackLine : thread.getStackTrace().getStackLines()) {
			// Leading non-frame lines such as "java.lang.Thread.State: RUNNABLE" are skipped, and
			// the first raw line that toFrame accepts is returned.
			if (stackLine != null && toFrame(stackLine, thread.isForcedFormatted()) != null) {
				return stackLine;
			}
		}
		return null;
	}

	/**
	 * A RUNNABLE thread whose current method waits for I/O (socket read or accept, selector poll) or
	 * for the JVM, so it uses no CPU although the dump says RUNNABLE.
	 */
	public static boolean isMisleadingRunnableThread(FThread thread) {
		try {
			if (thread == null || thread.getState() != ThreadState.RUNNABLE) {
				return Boolean.FALSE;
			}
			// An exception from the thread's accessors is logged and answered false, so one bad
			// thread does not stop a scan over many threads.
			String method = thread.getCurrentMethodName();
			if (method == null) {
				return Boolean.FALSE;
			}
			for (String waitingMethod : WAITING_RUNNABLE_METHODS) {
				if (method.endsWith("." + waitingMethod)) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in isMisleadingRunnableThread: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * A thread the JVM runs for itself (GC, compiler, VM, signal threads), or one with no stack
	 * frame at all.
	 */
	public static boolean isJVMThread(FThread thread) {
		if (thread == null) {
			return Boolean.FALSE;
		}
		String name = thread.getName();
		if (name != null) {
			for (String jvmThreadName : JVM_THREAD_NAMES) {
				if (name.startsWith(jvmThreadName)) {
					return Boolean.TRUE;
				}
			}
		}
		StackTrace stackTrace = thread.getStackTrace();
		// A thread whose name is not in the list still counts when no line of its stack is
		// accepted by toFrame, e.g. a named thread whose only line is a state line.
		return stackTrace == null || firstFrame(thread) == null;
	}

	/**
	 * True when one of the threads is an RMI thread ("RMI TCP Connection", "RMI Scheduler"...).
	 */
	public static boolean isRMIThread(List<FThread> threads) {
		if (threads == null) {
			return Boolean.FALSE;
		}
		for (FThread thread : threads) {
			// The trailing space in "RMI " keeps names such as "RMIWorker" out.
			if (thread != null && thread.getName() != null && thread.getName().startsWith("RMI ")) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * True for a method that reads a socket natively, e.g. "java.net.SocketInputStream.socketRead0"
	 * or "sun.nio.ch.SocketDispatcher.read0".
	 */
	public static boolean isRead0Thread(String method) {
		// The suffix test ignores case, so "read0", "Read0" and "socketRead0" all match, as does
		// any other method ending in those letters.
		return method != null && method.toLowerCase().endsWith("read0");
	}
}
