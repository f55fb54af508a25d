/*
 * Base holder for a thread count and the thread names, which are kept as one comma-separated
 * string.
 */
package com.renvalor.fastthread.api.pojo;

import java.util.List;

public class Threads {
	private Integer threadCount;
	private String threads;
	
	public Threads() {
	}
	
	public Threads(int aThreadCount) {
		threadCount = aThreadCount;
	}
	
	public Threads(int aThreadCount, List<String> aThreads) {
		threadCount = aThreadCount;
		threads = transformListToString(aThreads); 
	}
	
	/**
	 * Unboxes the stored Integer, so a count that was never set makes this throw
	 * NullPointerException.
	 */
	public int getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}
	public void setThreads(List<String> threads) {
		this.threads = transformListToString(threads); 
	}

	/**
	 * Joins the names with ", " and then cuts the trailing separator, so ["a","b"] gives "a, b".
	 * Null or empty input yields null, not "".
	 */
	public static String transformListToString(List<String> threads) {
		StringBuilder sb = new StringBuilder();
		String finalThreadString = null;
		if(threads==null||threads.size()==0) return finalThreadString; 
		for(String thread: threads) { 
			sb.append(thread).append(", ");
		}
		String threadsStr = sb.toString();
		finalThreadString =threadsStr.substring(0, threadsStr.length()-2);
		return finalThreadString;
	}
	
}
