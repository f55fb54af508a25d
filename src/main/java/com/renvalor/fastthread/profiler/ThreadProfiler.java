/*
 * Measures how long methods ran by following RUNNABLE threads across a series of dumps. doAnalyze
 * walks the dumps in order and records, per method, each thread's unique id and the dump ids it
 * was seen in. It then passes each method's threads to computeExecutionTime, which finds the
 * longest run of consecutive dump ids and converts it into milliseconds through timeBetween. The
 * per-method thread records and the sorted times are stored in the two fields and read back
 * through the getters after doAnalyze.
 */
package com.renvalor.fastthread.profiler;

import com.renvalor.fastthread.comparator.BaseFastThreadComparator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MethodExecutionTime;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameThreadAcrossDumps;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples the dumps like a profiler: each RUNNABLE thread (by unique id) is followed across the
 * dumps by its current method. A method seen in the same thread in consecutive dumps ran at least
 * the time between the first and the last of those dumps; when that run spans every dump the
 * method ran longer than the time shown ("&gt; t").
 */
public class ThreadProfiler extends BaseFastThreadComparator {

	/**
	 * Method name mapped to the threads seen executing it, in the order methods were first met;
	 * doAnalyze fills it.
	 */
	private Map<String, List<SameThreadAcrossDumps>> methodsExecutingThreads = new LinkedHashMap<String, List<SameThreadAcrossDumps>>();
	private List<MethodExecutionTime> methodsExecutionTime = new ArrayList<MethodExecutionTime>();

	/**
	 * @return the execution times, longest first (also kept for getMethodsExecutionTime).
	 */
	@Override
	public List<MethodExecutionTime> doAnalyze(MultiDumpAnalysisResult multiDumpAnalysisResult) {
		List<AnalysisResult> results = multiDumpAnalysisResult.getAnalysisResults();
		// With no dumps, the empty list is returned and no analysis is done.
		if (results == null || results.size() == 0) {
			return methodsExecutionTime;
		}

		// method -> thread unique id -> the thread's record across dumps
		Map<String, Map<String, SameThreadAcrossDumps>> methodThreads = new LinkedHashMap<String, Map<String, SameThreadAcrossDumps>>();
		for (int counter = 0; counter < results.size(); counter++) {
			AnalysisResult result = results.get(counter);
			// Dumps without a thread list are skipped and never get an id, so every id later
			// passed to timeBetween points at a dump that has a thread dump.
			if (result == null || result.getThreadDump() == null || result.getThreadDump().getThreads() == null) {
				continue;
			}
			// Ids are 1-based positions in the results list, so a skipped dump leaves a gap in the
			// ids and breaks any run across it.
			int dumpId = counter + 1;
			for (FThread thread : result.getThreadDump().getThreads()) {
				String method = thread.getCurrentMethodName();
				if (thread.getState() != ThreadState.RUNNABLE || method == null) {
					continue;
				}
				Map<String, SameThreadAcrossDumps> threads = methodThreads.get(method);
				if (threads == null) {
					threads = new LinkedHashMap<String, SameThreadAcrossDumps>();
					methodThreads.put(method, threads);
				}
				// Dumps are walked in increasing order, so each record's ids arrive ascending,
				// which computeExecutionTime relies on to spot consecutive runs; the contains
				// check keeps one id per dump even if the same unique id appears twice in a dump.
				SameThreadAcrossDumps sameThread = threads.get(thread.uniqueId());
				if (sameThread == null) {
					threads.put(thread.uniqueId(), new SameThreadAcrossDumps(thread.getName(), thread.uniqueId(), dumpId));
				} else if (!sameThread.getDumpIds().contains(dumpId)) {
					sameThread.addDumpId(dumpId);
				}
			}
		}

		for (Map.Entry<String, Map<String, SameThreadAcrossDumps>> entry : methodThreads.entrySet()) {
			List<SameThreadAcrossDumps> threads = new ArrayList<SameThreadAcrossDumps>(entry.getValue().values());
			methodsExecutingThreads.put(entry.getKey(), threads);
			MethodExecutionTime executionTime = computeExecutionTime(entry.getKey(), threads, results);
			if (executionTime != null) {
				methodsExecutionTime.add(executionTime);
			}
		}
		Collections.sort(methodsExecutionTime);
		return methodsExecutionTime;
	}

	/**
	 * The longest run of consecutive dumps in which one thread executed the method, as the time
	 * between the first and last dump of the run. Null when no thread executed it in two
	 * consecutive dumps or the dumps have no timestamps.
	 */
	private MethodExecutionTime computeExecutionTime(String method, List<SameThreadAcrossDumps> threads, List<AnalysisResult> results) {
		// -1 means no run of two or more dumps has a duration yet; it stays -1 when every run is a
		// single dump or no timestamps were found, and then null is returned.
		long longestRun = -1;
		boolean isInAllDumps = Boolean.FALSE;
		for (SameThreadAcrossDumps thread : threads) {
			List<Integer> dumpIds = thread.getDumpIds();
			int runStart = 0;
			for (int counter = 1; counter <= dumpIds.size(); counter++) {
				// A run ends at the last id, or where the next id is not this one plus one.
				// Example: ids [1, 2, 4] end a run at counter 2 (4 is not 3), giving dumps 1..2,
				// and at counter 3, giving the single dump 4.
				boolean isRunEnd = (counter == dumpIds.size()) || (dumpIds.get(counter) != dumpIds.get(counter - 1) + 1);
				if (!isRunEnd) {
					continue;
				}
				int firstDumpId = dumpIds.get(runStart);
				int lastDumpId = dumpIds.get(counter - 1);
				runStart = counter;
				// A run of one dump has no duration, so it is skipped.
				if (firstDumpId == lastDumpId) {
					continue;
				}
				long runTime = timeBetween(results, firstDumpId, lastDumpId);
				if (runTime > longestRun) {
					longestRun = runTime;
				}
				// Only a run from the first dump through the last one marks the method as present
				// in all dumps.
				if (firstDumpId == 1 && lastDumpId == results.size()) {
					isInAllDumps = Boolean.TRUE;
				}
			}
		}
		return (longestRun < 0) ? null : new MethodExecutionTime(method, longestRun, isInAllDumps);
	}

	/**
	 * Milliseconds between two dumps (1-based ids), -1 when either has no timestamp.
	 */
	private static long timeBetween(List<AnalysisResult> results, int firstDumpId, int lastDumpId) {
		Calendar first = results.get(firstDumpId - 1).getThreadDump().getTimestamp();
		Calendar last = results.get(lastDumpId - 1).getThreadDump().getTimestamp();
		if (first == null || last == null) {
			return -1;
		}
		// Math.abs makes the result independent of which timestamp is later; timestamps 30 seconds
		// apart give 30000.
		return Math.abs(last.getTimeInMillis() - first.getTimeInMillis());
	}

	public Map<String, List<SameThreadAcrossDumps>> getMethodsExecutingThreads() {
		return methodsExecutingThreads;
	}

	public List<MethodExecutionTime> getMethodsExecutionTime() {
		return methodsExecutionTime;
	}
}
