/*
 * Turns a list of single-dump analysis results into one multi-dump result. compare stores the full
 * list, a timestamp-filtered subset and the multi-dump pattern list, then runs the pattern steps,
 * the table view and the profiler in a fixed order. Each step builds a fresh comparator, builder
 * or profiler, and all but the socket-read step store their outputs on the shared result object.
 * Filtering groups dumps whose neighbouring timestamps are under 60 s apart and keeps the largest
 * group. Static helpers also sort results or dumps by timestamp, oldest first, with missing
 * timestamps last.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.TableView;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.profiler.ThreadProfiler;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compares FastThread analysis results and builds the {@link MultiDumpAnalysisResult}.
 */
public class FastThreadComparatorOrchestrator {

	protected static final Logger s_logger = LogManager.getLogger(FastThreadComparatorOrchestrator.class);

	/**
	 * Threads dumps that have a gap of more than this value in ms are not considered related
	 */
	public static final int SAME_GROUP_THRESHOLD_MS = 60000;
	
	/**
	 * Key under which groupByTimeStamp files dumps that have no timestamp. Real groups are
	 * numbered from 1 upward, so this key cannot collide with them.
	 */
	public static final int NULL_GROUP_COUNTER = -1;
	
	/**
	 * Null or empty input returns null; otherwise the result object is created and filled in
	 * before any pattern step runs.
	 */
	public MultiDumpAnalysisResult compare(List<AnalysisResult> analysisResults) {
		if(analysisResults==null||analysisResults.size()==0) return null;
		
		MultiDumpAnalysisResult multiDumpAnalysisResult = new MultiDumpAnalysisResult();
		multiDumpAnalysisResult.setAnalysisResults(analysisResults);
		// filterResults catches its own failures and falls back to the unfiltered list, so a list
		// is set here even when grouping fails.
		multiDumpAnalysisResult.setFilteredAnalysisResults(filterResults(analysisResults));
		multiDumpAnalysisResult.setAllAppliedPatterns(Pattern.getAllPatterns(Pattern.Type.MULTIPLE_DUMP));
		
		applyThreadMillPattern(multiDumpAnalysisResult);
		applyAtherosclerosisPattern(multiDumpAnalysisResult);
		applyAdditivesPattern(multiDumpAnalysisResult);
		applyContinuedWaitingPattern(multiDumpAnalysisResult);
		applyContinuedTimedWaitingPattern(multiDumpAnalysisResult);
		applySocketReadPattern(multiDumpAnalysisResult);
		applyCallTreePattern(multiDumpAnalysisResult);
		
		applyTableView(multiDumpAnalysisResult);
		applyProfiler(multiDumpAnalysisResult);
		
		return multiDumpAnalysisResult;
	}

	/**
	 * Goes over all analysis results and detects the set of thread dumps that are related in terms of timestamps. 
	 * It uses a heuristics to detect groups of thread dumps
	 */
	public static List<AnalysisResult> filterResults(List<AnalysisResult> originalResults) {
		try {
			// Grouping and selection work on a copy, so the returned list is a separate list
			// object even when nothing is dropped; the AnalysisResult elements themselves are
			// shared.
			List<AnalysisResult> clonedResults = clone(originalResults);
			Map<Integer, List<AnalysisResult>> groups = groupByTimeStamp(clonedResults);
			return selectGroup(groups, clonedResults);
		} catch (Exception e) {
			s_logger.error("Failed to filter analysis results: " + ExceptionUtil.getDetails(e));
		}
		// Reached only after an exception, for example a result whose getThreadDump() returns
		// null; the caller then gets the unfiltered input.
		return originalResults;
	}
	
	/**
	 * Copies references in the given order. Order matters because grouping compares each dump only
	 * with the dated dump before it.
	 */
	private static List<AnalysisResult> clone(List<AnalysisResult> originalResults) {
		List<AnalysisResult> clonedResults = new ArrayList<AnalysisResult>(originalResults.size());
		for(AnalysisResult originalResult: originalResults) {
			clonedResults.add(originalResult);
		}
		return clonedResults;
	}
	
	/**
	 * Walks the results in list order, so the order decides the grouping, and unsorted input can
	 * split close dumps apart. For example, offsets of 0, 30, 100 and 120 s give group 1 = {0, 30}
	 * and group 2 = {100, 120}, because the 70 s gap is not under 60 s. Dumps without a timestamp
	 * go to group -1 and do not move lastTimeStamp.
	 */
	private static Map<Integer, List<AnalysisResult>> groupByTimeStamp(List<AnalysisResult> analysisResults) {
		Map<Integer, List<AnalysisResult>> groups = new HashMap<>();
		long lastTimeStamp = -1;
		int groupCounter = 0;
		for(AnalysisResult analysisResult: analysisResults) {
			if(analysisResult.getThreadDump().getTimestamp()==null) {
				addToGroup(groups, NULL_GROUP_COUNTER, analysisResult);
				continue;
			}
			long currentTimeStamp = -1;
			Calendar timeStamp = analysisResult.getThreadDump().getTimestamp();
			currentTimeStamp = (timeStamp!=null)? timeStamp.getTimeInMillis(): -1;
				
			// -1 means no dated dump has been seen yet; the first dated dump opens group 1.
			if(lastTimeStamp==-1) {
				lastTimeStamp = currentTimeStamp;
				groupCounter++;
				addToGroup(groups, groupCounter, analysisResult);
				continue;
			}
			// The gap is measured from the previous dump, not from the start of the group. Dumps
			// at 0, 50, 100 and 150 s therefore all share one group even though it spans 150 s.
			if(Math.abs(currentTimeStamp - lastTimeStamp) < SAME_GROUP_THRESHOLD_MS) {
				addToGroup(groups, groupCounter, analysisResult);
			} else {
				groupCounter++;
				addToGroup(groups, groupCounter, analysisResult);
			}
			lastTimeStamp = currentTimeStamp;
		}
		
		return groups;
	}

	/**
	 * Creates a group's list on first use; results keep their encounter order within a group.
	 */
	private static void addToGroup(Map<Integer, List<AnalysisResult>> groups, int groupId, AnalysisResult result) {
		List<AnalysisResult> currentResults = groups.get(groupId);
		if(currentResults==null) {
			currentResults = new ArrayList<AnalysisResult>();
			groups.put(groupId, currentResults);
		}
		currentResults.add(result);
	}
	
	/**
	 * Sorts in place, oldest first; dumps without a timestamp go last, in their given order. Any
	 * exception is logged and leaves the list in whatever order the sort reached.
	 */
	public static void sortByTimestamp(List<AnalysisResult> analysisResults) {
		try {
			Collections.sort(analysisResults, new Comparator<AnalysisResult>() {
				@Override
				public int compare(AnalysisResult o1, AnalysisResult o2) {
					return compareTimestamps(o1.getThreadDump().getTimestamp(), o2.getThreadDump().getTimestamp());
				}
			});
		} catch (Exception e) {
			s_logger.error("Failed to sort results by timestamps: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Same ordering as sortByTimestamp, but applied to raw dumps. A failure is logged, and the
	 * list keeps whatever order the sort had reached.
	 */
	public static void sortDumspsByTimestamp(List<ThreadDump> threadDumps) {
		try {
			Collections.sort(threadDumps, new Comparator<ThreadDump>() {
				@Override
				public int compare(ThreadDump o1, ThreadDump o2) {
					return compareTimestamps(o1.getTimestamp(), o2.getTimestamp());
				}
			});
		} catch (Exception e) {
			s_logger.error("Failed to sort results by timestamps: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Uses Calendar's natural time order. nullsLast puts missing timestamps after all dated ones
	 * and treats two nulls as equal; because Collections.sort is stable, undated entries keep
	 * their input order.
	 */
	private static int compareTimestamps(Calendar timestamp1, Calendar timestamp2) {
		return Comparator.nullsLast(Comparator.<Calendar>naturalOrder()).compare(timestamp1, timestamp2);
	}

	/**
	 * Selects the largest group of dumps related via timestamps. The idea behind that is the main multi-thread dump analysis queries will be filtered on that group.
	 */
	public static List<AnalysisResult> selectGroup(Map<Integer, List<AnalysisResult>> groups, List<AnalysisResult> originalResults) {
		// Every group is non-empty, so equal counts mean each dump forms its own group. There is
		// then no larger group to prefer, and all results are kept; a single result also ends
		// here.
		if(originalResults.size()==groups.size()) {
			return originalResults;
		}
		// select the largest group as this could be the most valuable
		Iterator<Integer> groupIdIterator = groups.keySet().iterator();
		int largestGroupId = -1;
		int largestGroupSize = -1;
		while(groupIdIterator.hasNext()) {
			Integer groupId = groupIdIterator.next();
			int currentGroupSize = groups.get(groupId).size();
			// Strict > keeps the first group met among groups of equal size, and the map's
			// iteration order decides which one that is. Group -1, holding the undated dumps,
			// competes like any other group.
			if(currentGroupSize > largestGroupSize) {
				largestGroupSize = currentGroupSize;
				largestGroupId = groupId;
			}
		}
		return groups.get(largestGroupId);
	}
	
	/**
	 * Thread Mill
	 */
	private void applyThreadMillPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		LoopingThreadsComparator loopingThreadsAnalyzer = new LoopingThreadsComparator();
		// The unchecked cast expects a map of thread lists; if analyze returns null, null is
		// stored.
		Map<String, List<FThread>> loopingThreads = (Map<String, List<FThread>>)loopingThreadsAnalyzer.analyze(multiDumpAnalysisResult);
		multiDumpAnalysisResult.setLoopingThreads(loopingThreads);
		// Read from the same freshly built instance right after analyze, so the non-moving threads
		// pair with this run's map.
		multiDumpAnalysisResult.setNonMovingRunnableThreads(loopingThreadsAnalyzer.getNonMovingThreads());
	}
	
	
	private void applySocketReadPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		// The return value is discarded; whatever this step contributes comes from what analyze
		// does with the shared result.
		SocketReadThreadsComparator SocketComparator = new SocketReadThreadsComparator();
		SocketComparator.analyze(multiDumpAnalysisResult);
	}

	/**
	* Atherosclerosis
	*/
	private void applyAtherosclerosisPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		// Same map plus non-moving pairing as the thread-mill step, applied to blocked threads.
		BlockedThreadsComparator blockedThreadsAnalyzer = new BlockedThreadsComparator();
		Map<String, List<FThread>> blockedThreads = (Map<String, List<FThread>>)blockedThreadsAnalyzer.analyze(multiDumpAnalysisResult);
		multiDumpAnalysisResult.setBlockedThreads(blockedThreads);
		multiDumpAnalysisResult.setNonMovingBlockedThreads(blockedThreadsAnalyzer.getNonMovingThreads());
	}
	
	/**
	 * Additives
	 */
	private void applyAdditivesPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		NewlyBlockedThreadsComparator newlyBlockedThreadsComparator = new NewlyBlockedThreadsComparator();
		// The output is cast to a lock-keyed map of blocker/blocked entries and stored directly.
		multiDumpAnalysisResult.setNewlyBlockedThreads((Map<Lock, BlockerBlocked>) newlyBlockedThreadsComparator.analyze(multiDumpAnalysisResult));
	}

	private void applyContinuedWaitingPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		// Same pairing again, applied to WAITING threads; the next step does the same for
		// TIMED_WAITING.
		WaitingThreadsComparator waitingThreadsAnalyzer = new WaitingThreadsComparator();
		Map<String, List<FThread>> waitingThreads = (Map<String, List<FThread>>)waitingThreadsAnalyzer.analyze(multiDumpAnalysisResult);
		multiDumpAnalysisResult.setWaitingThreads(waitingThreads);
		multiDumpAnalysisResult.setNonMovingWaitingThreads(waitingThreadsAnalyzer.getNonMovingThreads());
	}
	
	private void applyContinuedTimedWaitingPattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		TimedWaitingThreadsComparator timedWaitingAnalyzer= new TimedWaitingThreadsComparator();
		Map<String, List<FThread>> timedWaitingThreads = (Map<String, List<FThread>>)timedWaitingAnalyzer.analyze(multiDumpAnalysisResult);
		multiDumpAnalysisResult.setTimedWaitingThreads(timedWaitingThreads);
		multiDumpAnalysisResult.setNonMovingTimedWaitingThreads(timedWaitingAnalyzer.getNonMovingThreads());
	}

	private void applyCallTreePattern(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		// bottom up call tree
		GlobalCallTreeBuilder callTreeBuilder = new GlobalCallTreeBuilderBottomUp();
		// Both call trees are built from the full result list, not from the timestamp-filtered
		// subset.
		Node<CallTreeLine> callTree = callTreeBuilder.buildCallTree(multiDumpAnalysisResult.getAnalysisResults());
		multiDumpAnalysisResult.setCallTreeBottomUp(callTree);
		
		// top down call tree
		callTreeBuilder = new GlobalCallTreeBuilderTopDown();
		Node<CallTreeLine> topDowncallTree = callTreeBuilder.buildCallTree(multiDumpAnalysisResult.getAnalysisResults());
		multiDumpAnalysisResult.setCallTreeTopDown(topDowncallTree);
		
	}
	
	private void applyTableView(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		TableViewBuilder tvBuilder = new TableViewBuilder();
		// The cast expects a TableView; a null return is stored as the view.
		TableView tv = (TableView)tvBuilder.analyze(multiDumpAnalysisResult);
		multiDumpAnalysisResult.setTv(tv);
	}
	
	private void applyProfiler(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		ThreadProfiler profiler = new ThreadProfiler();
		profiler.analyze(multiDumpAnalysisResult);
		// Both profiler outputs are read through getters after analyze, from the same instance.
		multiDumpAnalysisResult.setMethodsExecutingThreads(profiler.getMethodsExecutingThreads());
		multiDumpAnalysisResult.setMethodsExecutionTime(profiler.getMethodsExecutionTime());
	}
}
