/*
 * Pairs two nullable, mutable Double values, safePointDuration and timeToSafePoint. Equality and
 * hashing cover both fields, and toString prints both raw values.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.reporter.DataFormatter;

public class SafePoint {

	private Double  safePointDuration;
	private Double timeToSafePoint;
	
	public SafePoint (Double safePointDuration, Double timeToSafePoint) {
		this.safePointDuration = safePointDuration;
		this.timeToSafePoint = timeToSafePoint;
	}
	
	public Double getSafePointDuration() {
		return safePointDuration;
	}
	public void setSafePointDuration(Double safePointDuration) {
		this.safePointDuration = safePointDuration;
	}
	public Double getTimeToSafePoint() {
		return timeToSafePoint;
	}
	public void setTimeToSafePoint(Double timeToSafePoint) {
		this.timeToSafePoint = timeToSafePoint;
	}
	
	/**
	 * Combines the raw Double hash codes with the usual 31 multiplier; a null field contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((safePointDuration == null) ? 0 : safePointDuration
						.hashCode());
		result = prime
				* result
				+ ((timeToSafePoint == null) ? 0 : timeToSafePoint.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		return "SafePoint [safePointDuration=" + safePointDuration
				+ ", timeToSafePoint=" + timeToSafePoint + "]";
	}

	/**
	 * The getClass check makes a subclass instance never equal. Two nulls in the same field match,
	 * but a null against a value does not. Non-null fields are compared after passing both sides
	 * through DataFormatter.decimalFormat with 4, not through Double.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SafePoint other = (SafePoint) obj;
		
		if (safePointDuration == null) {
			if (other.safePointDuration != null)
				return false;
		} else if ( DataFormatter.decimalFormat(safePointDuration, 4) != DataFormatter.decimalFormat(other.safePointDuration, 4) )
			return false;
		
		if (timeToSafePoint == null) {
			if (other.timeToSafePoint != null)
				return false;
			
		} else if ( DataFormatter.decimalFormat(timeToSafePoint, 4) != DataFormatter.decimalFormat(other.timeToSafePoint, 4) )
			return false;
		
		return true;
	}
}
