/*
 * Value object for three CPU time totals (user, system and overall), with value-based equality and
 * hashing.
 */
package com.renvalor.diamondgc.entity;

import java.util.Objects;

public class CPUTimeStats 
{
	private double totalCPUTime;
	private double totalSysTime;
	private double totalUsrTime;
	
	
	public CPUTimeStats() { }
	
	/**
	 * Parameters come in user, system, total order, which differs from the field declaration
	 * order; swapped arguments still compile, since all three are doubles.
	 */
	public CPUTimeStats(double totalUsrTime, double totalSysTime, double totalCPUTime) {
		this.totalUsrTime = totalUsrTime;
		this.totalSysTime = totalSysTime;
		this.totalCPUTime = totalCPUTime;
	}

	@Override
	public int hashCode() {
		return Objects.hash(totalCPUTime, totalSysTime, totalUsrTime);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CPUTimeStats other = (CPUTimeStats) obj;
		// Comparing raw bit patterns makes NaN equal to NaN and treats 0.0 and -0.0 as different.
		// This matches how Double.hashCode behaves inside Objects.hash, so equal objects always
		// hash alike.
		return Double.doubleToLongBits(totalCPUTime) == Double.doubleToLongBits(other.totalCPUTime)
				&& Double.doubleToLongBits(totalSysTime) == Double.doubleToLongBits(other.totalSysTime)
				&& Double.doubleToLongBits(totalUsrTime) == Double.doubleToLongBits(other.totalUsrTime);
	}

	@Override
	public String toString() {
		return "CPUTimeStats [totalCPUTime=" + totalCPUTime + ", totalSysTime=" + totalSysTime + ", totalUsrTime="
				+ totalUsrTime + "]";
	}

	public double getTotalCPUTime() {
		return totalCPUTime;
	}

	public void setTotalCPUTime(double totalCPUTime) {
		this.totalCPUTime = totalCPUTime;
	}

	public double getTotalSysTime() {
		return totalSysTime;
	}

	public void setTotalSysTime(double totalSysTime) {
		this.totalSysTime = totalSysTime;
	}

	public double getTotalUsrTime() {
		return totalUsrTime;
	}

	public void setTotalUsrTime(double totalUsrTime) {
		this.totalUsrTime = totalUsrTime;
	}
	
}
