/*
 * Pairs a CPUType with its usage value so that groups of them can be sorted by usage and also
 * compared as whole values.
 */
package com.renvalor.ycrash.entity.top;

public class CPUTypeUsage implements Comparable<CPUTypeUsage> {
	
	private CPUType cpuType;
	
	private float usage;

	public CPUTypeUsage(CPUType cpuType, float usage) {
		this.cpuType=cpuType;
		this.usage=usage;
		return;
	}
	
	public CPUType getCpuType() {
		return cpuType;
	}

	public void setCpuType(CPUType cpuType) {
		this.cpuType = cpuType;
	}

	public float getUsage() {
		return usage;
	}

	public void setUsage(float usage) {
		this.usage = usage;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cpuType == null) ? 0 : cpuType.hashCode());
		result = prime * result + Float.floatToIntBits(usage);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CPUTypeUsage other = (CPUTypeUsage) obj;
		if (cpuType != other.cpuType)
			return false;
		// Comparing bit patterns makes NaN equal to itself and 0.0 unequal to -0.0, which keeps
		// equals in step with hashCode.
		if (Float.floatToIntBits(usage) != Float.floatToIntBits(other.usage))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "[cpuType=" + cpuType + ", usage=" + usage + "]";
	}


	// orders by usage, highest first
	@Override
	public int compareTo(CPUTypeUsage cpuStats) {
		// A null argument returns -1, so this entry counts as coming first.
		if(cpuStats == null) {
			return -1;
		}
		// Only usage is compared, so two entries of different CPUType with equal usage tie here,
		// even though equals tells them apart.
		if(cpuStats.getUsage() == this.getUsage()) {
			return 0;
		}
		// Descending order: with this at 40.0 and the other at 10.0 the result is -1, so this
		// entry comes first.
		return this.getUsage() > cpuStats.getUsage()?-1:1;
	}
}
