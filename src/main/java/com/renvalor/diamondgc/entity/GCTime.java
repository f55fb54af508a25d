/*
 * Records how long a GC event or phase took, in seconds, and merges such times when one event is
 * built from several parts. The primitive user, sys and real times come with flags that tell a
 * measured 0 from one never given. STW and concurrent times are boxed and use null for unknown.
 * addGCTime adds values field by field and gathers the individual STW pauses into a list, so a
 * merged event still knows its longest single pause.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * User, sys and real time of a GC event or phase, in seconds, with the stop-the-world and
 * concurrent parts when the log tells them apart.
 */
public class GCTime {

	private float userTime;
	private float sysTime;
	private float realTime;
	/**
	 * User and sys are always given together by the three-argument constructor, so one flag covers
	 * both.
	 */
	private boolean isUserSysSet;
	private boolean isRealSet;

	/**
	 * Null means unknown; sum treats null as absent, not as 0.
	 */
	private Float stwTime;
	private Float concurrentTime;

	/**
	 * STW times of the separate pauses merged into this time, filled by addGCTime.
	 */
	private List<Float> phaseSTWTimes;

	public GCTime() {
	}

	public GCTime(float realTime) {
		this.realTime = realTime;
		this.isRealSet = true;
	}

	public GCTime(float userTime, float sysTime, float realTime) {
		this(realTime);
		this.userTime = userTime;
		this.sysTime = sysTime;
		this.isUserSysSet = true;
	}

	/**
	 * Counts the values known: user and sys (2), real (1), STW (1) and concurrent (1).
	 */
	public int howManyFieldsSet() {
		int count = 0;
		if (isUserSysSet) {
			count += 2;
		}
		if (isRealSet) {
			count++;
		}
		if (stwTime != null) {
			count++;
		}
		if (concurrentTime != null) {
			count++;
		}
		return count;
	}

	/**
	 * Adds another time into this one field by field. The STW times of both sides are kept apart
	 * in getPhaseSTWTimes, so that each pause can still be judged on its own.
	 */
	public void addGCTime(GCTime other) {
		if (other == null) {
			return;
		}
		// Worked case: this has stw 0.010 and no list, and other has stw 0.020, so the list
		// becomes [0.010, 0.020] and stw becomes 0.030. If other already holds a list such as
		// [0.005, 0.004], that list is appended in place of other's total of 0.009.
		if (other.stwTime != null) {
			if (phaseSTWTimes == null) {
				phaseSTWTimes = new ArrayList<>();
				// When this side has no STW time yet, the list starts with other's pauses only.
				if (stwTime != null) {
					phaseSTWTimes.add(stwTime);
				}
			}
			if (other.phaseSTWTimes != null) {
				phaseSTWTimes.addAll(other.phaseSTWTimes);
			} else {
				phaseSTWTimes.add(other.stwTime);
			}
		}
		// The primitives are added even when the other side never set them; its unset values are
		// 0, so the sums stay right.
		userTime += other.userTime;
		sysTime += other.sysTime;
		realTime += other.realTime;
		// Using |= means a flag that is set stays set after a merge.
		isUserSysSet |= other.isUserSysSet;
		isRealSet |= other.isRealSet;
		stwTime = sum(stwTime, other.stwTime);
		concurrentTime = sum(concurrentTime, other.concurrentTime);
	}

	/**
	 * Null plus null stays null; null plus 0.5 gives 0.5, so an unknown value never turns into 0.
	 */
	private static Float sum(Float a, Float b) {
		if (a == null) {
			return b;
		}
		return (b == null) ? a : a + b;
	}

	public float getRealTime() {
		return realTime;
	}

	public void setRealTime(float realTime) {
		this.realTime = realTime;
		this.isRealSet = true;
	}

	public float getUserTime() {
		return userTime;
	}

	public float getSysTime() {
		return sysTime;
	}

	public Float getSTWTime() {
		return stwTime;
	}

	public void setSTWTime(Float stwTime) {
		this.stwTime = stwTime;
	}

	public Float getConcurrentTime() {
		return concurrentTime;
	}

	public void setConcurrentTime(Float concurrentTime) {
		this.concurrentTime = concurrentTime;
	}

	public List<Float> getPhaseSTWTimes() {
		return phaseSTWTimes;
	}

	/**
	 * Real time in milliseconds.
	 */
	public Float getRealTimems() {
		// For example, 0.0125 s gives 12.5 ms; the result is boxed but never null.
		return realTime * 1000;
	}

	/**
	 * STW time in milliseconds, or null when unknown.
	 */
	public Float getSTWTimems() {
		return (stwTime == null) ? null : stwTime * 1000;
	}

	/**
	 * hashCode and equals ignore the set flags and the phase list, so times with equal values are
	 * equal however they were built.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(userTime, sysTime, realTime, stwTime, concurrentTime);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GCTime)) {
			return false;
		}
		GCTime other = (GCTime) obj;
		return Float.compare(userTime, other.userTime) == 0 && Float.compare(sysTime, other.sysTime) == 0
				&& Float.compare(realTime, other.realTime) == 0 && Objects.equals(stwTime, other.stwTime)
				&& Objects.equals(concurrentTime, other.concurrentTime);
	}

	@Override
	public String toString() {
		return "user=" + userTime + " sys=" + sysTime + " real=" + realTime + " stw=" + stwTime + " concurrent=" + concurrentTime;
	}
}
