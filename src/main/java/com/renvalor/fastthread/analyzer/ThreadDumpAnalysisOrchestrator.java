/*
 * Drives one thread dump through a fixed sequence of analyzers and collects their outputs in an
 * AnalysisResult. Some analyzers feed others: the thread states go to the blocked-threads
 * analyzer, and its blocker map goes with the deadlocks to the transitive analyzer, whose chains
 * go to the finalizer trap analyzer. The static helpers group threads by name and by daemon flag.
 * embedCPUMem is a separate step that callers run before orchestrate.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs every analyzer on one thread dump, in the order their inputs force, and fills an
 * AnalysisResult. Fresh analyzer instances are made for each dump, as several keep state.
 */
public class ThreadDumpAnalysisOrchestrator {

	private final static Logger s_logger = LogManager.getLogger(ThreadDumpAnalysisOrchestrator.class);

	/**
	 * Group names used by buildDaemonStatus; UNKNOWN is the group name given to threads without a
	 * name.
	 */
	public static final String DAEMON = "daemon";
	public static final String NON_DAEMON = "non-daemon";
	public static final String UNKNOWN = "unknown";

	/**
	 * Joins the threads of the dumps to the per-thread CPU and memory of the top data (by native
	 * id); does nothing without top data.
	 */
	public static void embedCPUMem(List<ThreadDump> threadDumps, TopAnalysisResult topAnalysisResult) {
		// All input goes in through the constructor; analyze gets null as its dump argument.
		new CPUMemoryDecorator(threadDumps, topAnalysisResult).analyze(null);
	}

	/**
	 * Analyses one dump. The top data, when there is any, is joined to the threads beforehand by
	 * {@link #embedCPUMem(List, TopAnalysisResult)}; the result carries it through the threads.
	 *
	 * @return the result; every field whose analyzer failed or found nothing stays null.
	 */
	@SuppressWarnings("unchecked")
	public AnalysisResult orchestrate(ThreadDump threadDump, TopAnalysisResult topAnalysisResult) {
		// The result is built before the null check, so a null dump yields a near-empty result
		// rather than null.
		AnalysisResult result = new AnalysisResult(threadDump);
		result.setThreadDump(threadDump);
		if (threadDump == null) {
			return result;
		}
		result.setOriginalFileName(threadDump.getFileName());
		// Copies the single-dump patterns into a new list that belongs to this result.
		result.setAllAppliedPatterns(new ArrayList<Pattern>(Pattern.getAllPatterns(Pattern.Type.SINGLE_DUMP)));

		// Each analyze result is cast to the type its analyzer yields; the casts are unchecked, so
		// a mismatch shows up as ClassCastException only where the elements are used.
		List<SameTypeThreads> threadStates = (List<SameTypeThreads>) new ThreadStatesAnalyzer().analyze(threadDump);
		result.setThreadStates(threadStates);

		BlockedThreadsAnalyzer blockedThreadsAnalyzer = new BlockedThreadsAnalyzer();
		// Must come after ThreadStatesAnalyzer, whose state groups are handed to this analyzer
		// before analyze.
		blockedThreadsAnalyzer.setThreadStates(threadStates);
		Map<Lock, BlockerBlocked> blockedThreadsMap = (Map<Lock, BlockerBlocked>) blockedThreadsAnalyzer.analyze(threadDump);
		result.setBlockedThreadsMap(blockedThreadsMap);

		List<BlockerBlocked> deadLocks = (List<BlockerBlocked>) new DeadLockAnalyzer().analyze(threadDump);
		result.setDeadLocks(deadLocks);

		List<Node<FThread>> transitiveLocks = null;
		// The transitive analysis needs the blocker map; without it the transitive and circular
		// lock fields stay null, and the finalizer analysis gets null chains.
		if (blockedThreadsMap != null) {
			BlockedTransitiveDependencyAnalyzer transitiveAnalyzer = new BlockedTransitiveDependencyAnalyzer();
			transitiveAnalyzer.setBlockerMap(blockedThreadsMap);
			transitiveAnalyzer.setDeadlocks(deadLocks);
			transitiveLocks = (List<Node<FThread>>) transitiveAnalyzer.analyze(threadDump);
			result.setTransitiveLocks(transitiveLocks);
			result.setCircularDeadLocks(transitiveAnalyzer.getCircularDeadLocks());
		}
		// Writes the flag onto the dump itself: direct deadlocks or circular ones from the
		// transitive chains, with null and empty treated alike.
		threadDump.setDeadlock(isPresent(deadLocks) || isPresent(result.getCircularDeadLocks()));

		LeprechaunTrapAnalyzer leprechaunTrapAnalyzer = new LeprechaunTrapAnalyzer();
		// Needs the transitive chains from above, so this must stay after that block.
		leprechaunTrapAnalyzer.setTransitiveLocks(transitiveLocks);
		result.setBlockedFinalizerRootNodes((List<Node<FThread>>) leprechaunTrapAnalyzer.analyze(threadDump));
		result.setNomadFinalizer(leprechaunTrapAnalyzer.getNomadFinalizer());

		result.setSameStackTraceObjects((List<RepeatingStackTraceThreads>) new RepeatingStackTraceAnalyzer().analyze(threadDump));
		result.setSameMethodThreads((List<SameTypeThreads>) new TopMethodsAnalyzer().analyze(threadDump));

		RealRunnableAnalyzer realRunnableAnalyzer = new RealRunnableAnalyzer();
		// One analyze call yields the app threads; the JVM threads and CPU methods are read from
		// the same instance afterwards, so those getters are meaningful only after analyze.
		result.setRealRunnableAppThreads((List<FThread>) realRunnableAnalyzer.analyze(threadDump));
		result.setRealRunnableJVMThreads(realRunnableAnalyzer.getRealRunnableJVMThreads());
		result.setCPUConsumingMethods(realRunnableAnalyzer.getCPUConsumingMethods());

		GCThreadsAnalyzer gcThreadsAnalyzer = new GCThreadsAnalyzer();
		// The type counts are read from the same instance after analyze.
		result.setGCThreads((List<FThread>) gcThreadsAnalyzer.analyze(threadDump));
		result.setGcThreadTypeCount(gcThreadsAnalyzer.getGcThreadTypeCount());

		ExecutionStatisticsAnalyzer executionStatisticsAnalyzer = new ExecutionStatisticsAnalyzer();
		// A null result skips both getters and leaves those result fields null.
		if (executionStatisticsAnalyzer.analyze(threadDump) != null) {
			result.setMostUsedLOC(executionStatisticsAnalyzer.getMostUsedLOC());
			result.setMostUsedMethod(executionStatisticsAnalyzer.getMostUsedMethod());
		}

		result.setLengthyThreads((List<SameTypeThreads>) new LengthyStackTraceAnalyzer().analyze(threadDump));
		result.setExceptionThreads((Map<FThread, ExceptionCode>) new ExceptionAnalyzer().analyze(threadDump));
		result.setThreadPriorities((List<SameTypeThreads>) new ThreadPriorityAnalyzer().analyze(threadDump));
		result.setWeblogicThreadStates((List<SameTypeThreads>) new WeblogicThreadStatesAnalyzer().analyze(threadDump));

		result.setCallTreeBottomUp(new CallTreeBuilderBottomUp().buildCallTree(threadDump));
		result.setCallTreeTopDown(new CallTreeBuilderTopDown().buildCallTree(threadDump));

		result.setThreadGroups(buildThreadGroups(threadDump.getThreads()));
		result.setThreadsDaemonStatus(buildDaemonStatus(threadDump.getThreads()));
		return result;
	}

	private static boolean isPresent(List<?> list) {
		return list != null && list.size() > 0;
	}

	/**
	 * Groups threads by their name without the trailing number, e.g. "pool-1-thread-3" and
	 * "pool-1-thread-4" form group "pool-1-thread". Each group carries its threads by state. Biggest
	 * groups first; null for a dump without threads.
	 */
	public static List<SameTypeThreads> buildThreadGroups(List<FThread> threads) {
		try {
			if (threads == null || threads.size() == 0) {
				return null;
			}
			// LinkedHashMap keeps groups in first-seen order, which sets the counter each group
			// gets before the sort.
			Map<String, List<FThread>> groups = new LinkedHashMap<String, List<FThread>>();
			for (FThread thread : threads) {
				// Threads whose name is null land in the UNKNOWN group.
				String groupName = groupName(thread.getSmartName());
				List<FThread> groupThreads = groups.get(groupName);
				if (groupThreads == null) {
					groupThreads = new ArrayList<FThread>();
					groups.put(groupName, groupThreads);
				}
				groupThreads.add(thread);
			}
			List<SameTypeThreads> threadGroups = new ArrayList<SameTypeThreads>();
			int counter = 0;
			for (Map.Entry<String, List<FThread>> group : groups.entrySet()) {
				SameTypeThreads threadGroup = new SameTypeThreads(group.getKey(), group.getValue(), ++counter);
				// Each group gets its own state breakdown, using the same categorize and sort as
				// the whole-dump states.
				Map<ThreadState, List<FThread>> groupStates = ThreadStatesAnalyzer.categorizeThreadStates(group.getValue());
				threadGroup.setThreadStates(ThreadStatesAnalyzer.sort(groupStates));
				threadGroups.add(threadGroup);
			}
			Collections.sort(threadGroups);
			return threadGroups;
		} catch (Exception e) {
			s_logger.error("Failed to build thread groups: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * @return the thread name without its trailing number and the separators before it, e.g. "GC
	 *         Thread" for "GC Thread#0"; the name itself when nothing is left.
	 */
	public static String groupName(String threadName) {
		if (threadName == null) {
			return UNKNOWN;
		}
		// Strips the trailing digits plus any run of whitespace, -, _, #, . or : before them, so
		// "pool-1-thread-3" becomes "pool-1-thread" and "worker 12" becomes "worker"; inner digits
		// such as the 1 in pool-1 stay.
		String groupName = threadName.trim().replaceAll("[\\s\\-_#.:]*\\d+$", "");
		// A name made only of digits and separators, such as "123", strips to empty, so the
		// trimmed name is kept instead.
		return groupName.isEmpty() ? threadName.trim() : groupName;
	}

	/**
	 * Groups threads into "daemon" and "non-daemon"; threads whose dump does not tell are left out.
	 */
	public static List<SameTypeThreads> buildDaemonStatus(List<FThread> threads) {
		if (threads == null || threads.size() == 0) {
			return null;
		}
		// The numbers 1 and 2 are the groups' counters, as buildThreadGroups assigns them.
		SameTypeThreads daemons = new SameTypeThreads(DAEMON, new ArrayList<FThread>(), 1);
		SameTypeThreads nonDaemons = new SameTypeThreads(NON_DAEMON, new ArrayList<FThread>(), 2);
		for (FThread thread : threads) {
			// isDaemon returns a Boolean; null means the dump did not say, and skipping it avoids
			// unboxing a null on the next line.
			if (thread.isDaemon() == null) {
				continue;
			}
			(thread.isDaemon() ? daemons : nonDaemons).addThread(thread);
		}
		List<SameTypeThreads> daemonStatus = new ArrayList<SameTypeThreads>();
		// Empty groups are dropped, so a dump without daemon info gives an empty list, not null.
		if (daemons.getThreads().size() > 0) {
			daemonStatus.add(daemons);
		}
		if (nonDaemons.getThreads().size() > 0) {
			daemonStatus.add(nonDaemons);
		}
		Collections.sort(daemonStatus);
		return daemonStatus;
	}
}
