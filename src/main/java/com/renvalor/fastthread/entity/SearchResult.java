/*
 * Accumulates the outcome of a thread search: matching threads keyed by dump id, plus counters per
 * state, per dump and per stack size that callers bump one at a time. Each map gets an entry for a
 * key on the first add or increment for that key. getAllThreads flattens the matches into one
 * list. The second addThreads fills a caller-owned map that groups thread lists by a string key
 * across dumps.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchResult {
	/**
	 * All the matching threads is here
	 */
	private Map<Integer, List<FThread>> matchingThreads = new ConcurrentHashMap<Integer, List<FThread>>();
	/**
	 * Total number of results found
	 */
	private int resultCount;
	/**
	 * Thread state count, how many children this state has?
	 */
	private Map<ThreadState, AtomicInteger> stateStats = new HashMap<ThreadState, AtomicInteger>(ThreadState.values().length);
	/**
	 * Match counts per dump id; each counter starts at zero when it is first incremented.
	 */
	private Map<Integer, AtomicInteger> dumpStats = new HashMap<Integer, AtomicInteger>(); 
	private Map<StackSize, AtomicInteger> stackSizeStats = new HashMap<StackSize, AtomicInteger>();

	
	/**
	 * A thread already in its dump's list, as judged by FThread's equals, is not added a second
	 * time.
	 */
	public void addThreads(int threadDumpId, FThread thread) {
		List<FThread> threads = matchingThreads.get(threadDumpId);
		
		if(threads == null) {
			threads = new ArrayList<FThread>();
			matchingThreads.put(threadDumpId, threads);
		}
		
		if(threads.contains(thread) == false) {
			threads.add(thread);
		}
	}
	
	public void incrementStateStats(ThreadState state) {
		AtomicInteger counter = stateStats.get(state);
		
		// The counter is created at 0 and then incremented, so the first call for a state leaves
		// it at 1.
		if(counter == null) {
			counter = new AtomicInteger(0);
			stateStats.put(state, counter);
		}
		
		counter.incrementAndGet();
	}
	
	public void incrementDumpStats(Integer dumpId) {
		AtomicInteger counter = dumpStats.get(dumpId);
		
		if(counter == null) {
			counter = new AtomicInteger(0);
			dumpStats.put(dumpId,  counter);
		}
		
		counter.incrementAndGet();
	}
	
	public void incrementStackSizeStats(StackSize stackSize) {
		AtomicInteger counter = stackSizeStats.get(stackSize);
		
		if(counter == null) {
			counter = new AtomicInteger(0);
			stackSizeStats.put(stackSize,  counter);
		}
		
		counter.incrementAndGet();
	}
	
	public void addThreads(Map<String, List<Pair<Integer, List<FThread>>>> datastructure, String key, List<FThread> threads, int threadDumpId) {
		// Null or empty thread lists, and keys that StringUtil.isValid rejects, leave the map
		// untouched.
		if(threads == null || threads.size() == 0 || StringUtil.isValid(key) == false) return;
		
		
		List<Pair<Integer, List<FThread>>> threadsInAllDumps = datastructure.get(key);
		
		if(threadsInAllDumps == null) {
			threadsInAllDumps = new ArrayList<Pair<Integer, List<FThread>>>();
			datastructure.put(key, threadsInAllDumps);
		}
		
		// Each call appends a new pair, so two calls with the same key and dump id yield two
		// entries for that dump.
		threadsInAllDumps.add(new Pair<Integer, List<FThread>>(threadDumpId, threads));
		
		return;
	}
	
	public Map<Integer, List<FThread>> getMatchingThreads() {
		return matchingThreads;
	}

	public void setMatchingThreads(Map<Integer, List<FThread>> matchingThreads) {
		this.matchingThreads = matchingThreads;
	}

	public int getResultCount() {
		return resultCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}

	public Map<ThreadState, AtomicInteger> getStateStats() {
		return stateStats;
	}

	public void setStatesStats(Map<ThreadState, AtomicInteger> stateStats) {
		this.stateStats = stateStats;
	}
	
	public Map<Integer, AtomicInteger> getDumpStats() {
		return dumpStats;
	}
	
	public void setDumpStats(Map<Integer, AtomicInteger> dumpStats) {
		this.dumpStats = dumpStats;
	}

	public Map<StackSize, AtomicInteger> getStackSizeStats() {
		return stackSizeStats;
	}

	public void setStackSizeStats(Map<StackSize, AtomicInteger> stackSizeStats) {
		this.stackSizeStats = stackSizeStats;
	}
	
	public List<FThread> getAllThreads(){
		// Returns null rather than an empty list when nothing matched.
		if(matchingThreads == null || matchingThreads.size() == 0) return null;
		
		List<FThread> allThreads = new ArrayList<FThread>();
		
		Set<Integer> keys = matchingThreads.keySet();
		// Threads are appended dump by dump in the map's key order. A thread that matched in two
		// dumps appears twice.
		for(Integer key : keys) {
			List<FThread> threads = matchingThreads.get(key);
			allThreads.addAll(threads);
		}
		
		return allThreads;
	}
}
