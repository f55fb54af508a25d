/*
 * Collects the parsed parts of a heap dump substitute through setters. Each part stays null until
 * its setter is called, so a reader must check every part before using it.
 */
package com.renvalor.ycrash.entity.heap;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.heaphero.entity.ObjectStatistics;

import java.util.List;
import java.util.Map;

/**
 * The heap dump substitute (hdsub.txt): class histogram, system properties, heap info and JVM
 * flags.
 */
public class HDSub {

	private List<ObjectStatistics> heapClassHistogram;
	private Map<String, String> systemProperties;
	private JVMHeapStats heapInfo;
	/**
	 * Keeps each JVM flag as a separate string, one per entry of the list that was passed in.
	 */
	private List<String> flags;

	public List<ObjectStatistics> getHeapClassHistogram() {
		return heapClassHistogram;
	}

	public void setHeapClassHistogram(List<ObjectStatistics> heapClassHistogram) {
		this.heapClassHistogram = heapClassHistogram;
	}

	public Map<String, String> getSystemProperties() {
		return systemProperties;
	}

	public void setSystemProperties(Map<String, String> systemProperties) {
		this.systemProperties = systemProperties;
	}

	public JVMHeapStats getHeapInfo() {
		return heapInfo;
	}

	public void setHeapInfo(JVMHeapStats heapInfo) {
		this.heapInfo = heapInfo;
	}

	public List<String> getFlags() {
		return flags;
	}

	public void setFlags(List<String> flags) {
		this.flags = flags;
	}
}
