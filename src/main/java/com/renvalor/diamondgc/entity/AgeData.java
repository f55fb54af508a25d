/*
 * Holds one row of an age-versus-size table: an age count, the size at that age and a running
 * total, both in kilobytes.
 */
package com.renvalor.diamondgc.entity;

public class AgeData {

	/**
	 * Renders the row as, for example, "age  1:  512.0kb, 2048.0kb total"; the float fields always
	 * print with a decimal point.
	 */
	@Override
	public String toString() {
		return "age  " + ageCount + ":  " + sizeInKb + "kb, " + totalSizeInKb + "kb total";
	}

	// age count vs heap size
	private int ageCount;
	private float sizeInKb;
	private float totalSizeInKb;

	public AgeData(int ageCount, float sizeInKb, float totalSizeInKb) {
		this.ageCount = ageCount;
		this.sizeInKb = sizeInKb;
		this.totalSizeInKb = totalSizeInKb;
	}

	public int getAgeCount() {
		return ageCount;
	}

	public void setAgeCount(int ageCount) {
		this.ageCount = ageCount;
	}

	public float getSizeInKb() {
		return sizeInKb;
	}

	public void setSizeInKb(float sizeInKb) {
		this.sizeInKb = sizeInKb;
	}

	public float getTotalSizeInKb() {
		return totalSizeInKb;
	}

	public void setTotalSizeInKb(float totalSizeInKb) {
		this.totalSizeInKb = totalSizeInKb;
	}
};
