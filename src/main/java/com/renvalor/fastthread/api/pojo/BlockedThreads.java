/*
 * Plain holder pairing a lock's text with the number of threads blocked on it; the constructor
 * sets both values and setters may replace either one.
 */
package com.renvalor.fastthread.api.pojo;

public class BlockedThreads {
	
	private int blockedThreadCount;
	private String lock; 
	
	public BlockedThreads(int aBlockedThreadCount, String aLock) {
		blockedThreadCount = aBlockedThreadCount;
		lock = aLock;
	}
	
	public int getBlockedThreadCount() {
		return blockedThreadCount;
	}
	public void setBlockedThreadCount(int blockedThreadCount) {
		this.blockedThreadCount = blockedThreadCount;
	}
	public String getLock() {
		return lock;
	}
	public void setLock(String lock) {
		this.lock = lock;
	}
}
