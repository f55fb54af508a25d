/*
 * Represents one parsed thread dump: its source file, timestamp, JVM header text, deadlock and
 * forced-dump flags, heap statistics and list of threads. Threads are added one at a time or in
 * batches. selectByNativeIdDecimal finds a thread through a map keyed by decimal native id, which
 * is built on the first lookup. toString and the two timestamp methods render the timestamp for
 * display.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadDump {
	
	private String fileName;
	
	private Calendar  timestamp;
	/**
	 * Eg: Full Java 6 thread dump
	 */
	private String JVMType;
	
	private boolean isDeadlock;
	
	/**
	 * All the threads of this threadDump 
	 */
	private List<FThread> threads;
	
	/**
	 * Built from threads on the first lookup and not rebuilt afterwards, so threads added after
	 * that lookup cannot be found through it.
	 */
	private Map<String, FThread> threadsByDecimalNativeId;
	
	private boolean isForcedThreadDump;
	/**
	 * Heap usage at the time when threaddump was taken
	 */
	private JVMHeapStats heapStats;
	
	private boolean isTopStatsPresent;
	
	public FThread selectByNativeIdDecimal(long nativeId){
		if(threadsByDecimalNativeId == null){
			buildThreadsByDecimalNativeIdMap();
		}
		
		// The id becomes its decimal string, so 1339 becomes "1339", and this must equal the key
		// that getNativeIdDecimal produced.
		return threadsByDecimalNativeId.get(String.valueOf(nativeId));
	}
	
	private void buildThreadsByDecimalNativeIdMap(){
		threadsByDecimalNativeId = new HashMap<String, FThread>();
		
		if(threads == null){
			return;
		}
		
		
		for(FThread fThread : threads){
			// When two threads share a native id, the later one in the list replaces the earlier.
			threadsByDecimalNativeId.put(fThread.getNativeIdDecimal(), fThread);
		}
	}
	
	public boolean hasAnyContent() {
		// True as soon as the list exists, even if it is empty; addThread(null) creates an empty
		// list and so makes this true.
		if(threads != null) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		String dateString = getTimestampPrettyString();
		if(StringUtil.isValid(dateString) == true) {
			// Each part that is present gets a "; " prefix, so the result either starts with that
			// separator or is empty.
			builder.append("; ").append(dateString);
		}
		
		if(StringUtil.isValid(JVMType)) {
			builder.append("; ").append(JVMType);
		}
		
		return builder.toString();
	}
	
	public void addThread(FThread thread) {
		if(threads == null) {
			threads = new ArrayList<FThread>();
		}
		
		if(thread == null) {
			return;
		}
		
		threads.add(thread);
	}
	
	public void addThreads(List<FThread> newThreads) {
		if(threads == null) {
			threads = new ArrayList<FThread>();
		}
		
		if(newThreads == null || newThreads.size() == 0) {
			return;
		}
		
		threads.addAll(newThreads);
	}
	

	public String getTimestampPrettyString(){
		if(timestamp == null){
			return null;
		}
		
		// A new formatter on each call keeps SimpleDateFormat's mutable state from being shared.
		// Output uses the JVM's default time zone.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf1.format(timestamp.getTime());
	}

	/**
	 * Time of day only, formatted as HH:mm:ss
	 */
	public String getTimestampShortString(){
		try {
			if(timestamp == null){
				return null;
			}
			
			SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
			return sdf1.format(timestamp.getTime());

		} catch (Exception e) {
			return null;
		}
	}
	
	public Calendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	public String getJVMType() {
		return JVMType;
	}

	public void setJVMType(String jVMType) {
		JVMType = jVMType;
	}

	public boolean isDeadlock() {
		return isDeadlock;
	}

	public void setDeadlock(boolean isDeadlock) {
		this.isDeadlock = isDeadlock;
	}

	public List<FThread> getThreads() {
		return threads;
	}

	public void setThreads(List<FThread> threads) {
		this.threads = threads;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isForcedThreadDump() {
		return isForcedThreadDump;
	}

	public void setForcedThreadDump(boolean isForcedThreadDump) {
		this.isForcedThreadDump = isForcedThreadDump;
	}

	public JVMHeapStats getHeapStats() {
		return heapStats;
	}

	public void setHeapStats(JVMHeapStats heapStats) {
		this.heapStats = heapStats;
	}

	public boolean isTopStatsPresent() {
		return isTopStatsPresent;
	}

	public void setTopStatsPresent(boolean isTopStatsPresent) {
		this.isTopStatsPresent = isTopStatsPresent;
	}
	
}
