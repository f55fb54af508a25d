/*
 * Maps GC event type names to readable explanations, which are looked up by substring within a raw
 * event string.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.StringUtil;

public enum AndroidGCEventType	{
	
	GC_CONCURRENT                   ("A concurrent GC that frees up memory as your heap begins to fill up."),
	GC_EXPLICIT                     ("An explicit GC, such as when you call gc() (which you should avoid calling and instead trust the GC to run when needed)."),
	GC_EXTERNAL_ALLOC               ("This happens only on API level 10 and lower (newer versions allocate everything in the Dalvik heap). A GC for externally allocated memory (such as the pixel data stored in native memory or NIO byte buffers)."),
	GC_FOR_MALLOC                   ("A GC was caused because your app attempted to allocate memory when your heap was already full, so the system had to stop your app and reclaim memory."),
	GC_HPROF_DUMP_HEAP              ("A GC that occurs when you request to create an HPROF file to analyze your heap.");
	
	private String description;
	
	AndroidGCEventType(String description) {
		this.description = description;
	}
	
	/**
	 * Scans the constants in declaration order and returns the description of the first whose name
	 * occurs in eventType, matched case-sensitively; for "GC_CONCURRENT freed 2K" it returns the
	 * concurrent text. Input that fails StringUtil.isValid, or matches no name, yields an empty
	 * string, never null.
	 */
	public static String computeDescription(String eventType) {
		if (!StringUtil.isValid(eventType)) {
			return "";
		}
		
		for (AndroidGCEventType androidGCEventType : AndroidGCEventType.values()) {
			if (eventType.contains(androidGCEventType.name())) {
				return androidGCEventType.description;
			}
		}
		
		return "";
	}
}
