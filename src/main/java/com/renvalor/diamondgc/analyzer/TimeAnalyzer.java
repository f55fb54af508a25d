/*
 * Two static checks on the user, sys and real times of a GCTime; each returns false for a null
 * argument.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCTime;

/**
 * Judges the user, sys and real times of one GC event or phase.
 */
public class TimeAnalyzer {

	/**
	 * True when real time exceeds user + sys time: the GC threads were waiting for I/O or CPU.
	 * Null, or a time without user and sys values, gives false.
	 */
	public static boolean isRealTimeHigherThanUserAndSystem(GCTime gcTime) {
		// With user and sys both 0, any positive real time would exceed their sum, so such times
		// are excluded instead of being flagged.
		if (gcTime == null || (gcTime.getUserTime() == 0 && gcTime.getSysTime() == 0)) {
			return false;
		}
		return gcTime.getRealTime() > gcTime.getUserTime() + gcTime.getSysTime();
	}

	/**
	 * True when the kernel (sys) time exceeds the user time. Null gives false.
	 */
	public static boolean isSysTimeHigherThanUser(GCTime gcTime) {
		if (gcTime == null) {
			return false;
		}
		return gcTime.getSysTime() > gcTime.getUserTime();
	}
}
