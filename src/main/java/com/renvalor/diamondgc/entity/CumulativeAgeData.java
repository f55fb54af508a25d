/*
 * Accumulates the collection count and summed sizes for one object age, then turns them into
 * averages. Callers add each sample through incrementCollectionCount, addSize and
 * addCumulativeSize, then call computeAverage once at the end.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.reporter.DataFormatter;

public class CumulativeAgeData 
{
	private int age;
	private int collectionCount;
	
	// raw data
	private double totalSizeInKb;
	private double totalCumulativeToSizeInKb;
	
	// computed/derived data
	// (total / count)
	private double avgSizeInKb;
	private double avgCumulativeToSizeInKb;
	
	/**
	 * Float arguments widen to double on assignment, and the collection count starts at zero.
	 */
	public CumulativeAgeData(int age, float totalSizeInKb, float totalCumulativeToSizeInKb) {
		this.age = age;
		this.totalSizeInKb = totalSizeInKb;
		this.totalCumulativeToSizeInKb = totalCumulativeToSizeInKb;
	}
	
	public CumulativeAgeData(int age) {
		this.age = age;
	}
	
	public CumulativeAgeData(int age, int collectionCount, double avgSizeInKb, double avgCumulativeToSizeInKb) {
		this.age = age;
		this.collectionCount = collectionCount;
		this.avgSizeInKb = avgSizeInKb;
		this.avgCumulativeToSizeInKb = avgCumulativeToSizeInKb;
	}
	
	public void incrementCollectionCount() {
		this.collectionCount++;
	}
	
	public void addSize(float sizeInKb) {
		this.totalSizeInKb += sizeInKb;
	}
	
	public void addCumulativeSize(float cumulativeSizeInKb) {
		this.totalCumulativeToSizeInKb += cumulativeSizeInKb;
	}
	
	/**
	 * A zero count returns early, leaving the averages as they were and avoiding division by zero.
	 * Each average is replaced only when its total is positive. For example, 300.0 kb over 3
	 * collections gives 100.0, which passes through DataFormatter.decimalFormat before being
	 * stored.
	 */
	public void computeAverage() {
		if (this.collectionCount == 0) {
			return;
		}
		
		if (this.totalSizeInKb > 0) {
			this.avgSizeInKb = DataFormatter.decimalFormat(this.totalSizeInKb / this.collectionCount);
		}
		
		if (this.totalCumulativeToSizeInKb > 0) {
			this.avgCumulativeToSizeInKb = DataFormatter.decimalFormat(this.totalCumulativeToSizeInKb / this.collectionCount);
		}
	}
	
	@Override
	public boolean equals(Object otherData) {
	    if (!(otherData instanceof CumulativeAgeData)) {
	        return false;
	    }
	    CumulativeAgeData otherAgeData = (CumulativeAgeData) otherData;
	    
	    // Totals are left out, so objects with different raw sums but the same age, count and
	    // averages compare equal; the averages are compared with plain ==.
	    return (
                age == otherAgeData.getAge() && 
                collectionCount == otherAgeData.getCollectionCount() &&
                avgSizeInKb == otherAgeData.getAvgSizeInKb() &&
                avgCumulativeToSizeInKb == otherAgeData.getAvgCumulativeToSizeInKb());
	}
	
	@Override
	public String toString() {
	    // Produces Java source text such as new CumulativeAgeData(1, 3, new Double("100.0"), new
	    // Double("200.0")), which calls the four-argument constructor with the same age, count and
	    // averages.
	    return "new CumulativeAgeData(" + this.age + ", " + this.collectionCount + ", new Double(\"" + this.avgSizeInKb + "\")" + ", new Double(\"" + this.avgCumulativeToSizeInKb + "\")" + ")";
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getCollectionCount() {
		return collectionCount;
	}

	public void setCollectionCount(int collectionCount) {
		this.collectionCount = collectionCount;
	}

	public double getTotalSizeInKb() {
		return totalSizeInKb;
	}

	public void setTotalSizeInKb(float totalSizeInKb) {
		this.totalSizeInKb = totalSizeInKb;
	}

	public double getTotalCumulativeToSizeInKb() {
		return totalCumulativeToSizeInKb;
	}

	public void setTotalCumulativeToSizeInKb(float totalCumulativeToSizeInKb) {
		this.totalCumulativeToSizeInKb = totalCumulativeToSizeInKb;
	}

	public double getAvgSizeInKb() {
		return avgSizeInKb;
	}

	public void setAvgSizeInKb(double avgSizeInKb) {
		this.avgSizeInKb = avgSizeInKb;
	}

	public double getAvgCumulativeToSizeInKb() {
		return avgCumulativeToSizeInKb;
	}

	public void setAvgCumulativeToSizeInKb(double avgCumulativeToSizeInKb) {
		this.avgCumulativeToSizeInKb = avgCumulativeToSizeInKb;
	}

	/**
	 * A float argument picks the float overload and a double picks this one; both store into the
	 * same field.
	 */
	public void setTotalSizeInKb(double totalSizeInKb) {
		this.totalSizeInKb = totalSizeInKb;
	}

	public void setTotalCumulativeToSizeInKb(double totalCumulativeToSizeInKb) {
		this.totalCumulativeToSizeInKb = totalCumulativeToSizeInKb;
	}
	
}
