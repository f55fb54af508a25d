/*
 * Holds one usage figure together with the CPUType category it belongs to, both set through plain
 * setters.
 */
package com.renvalor.ycrash.entity.top;

public class CPUCount {
	
	private float usage;
	
	private CPUType cputype;

	public float getUsage() {
		return usage;
	}

	public void setUsage(float usage) {
		this.usage = usage;
	}

	public CPUType getCputype() {
		return cputype;
	}

	public void setCputype(CPUType cputype) {
		this.cputype = cputype;
	}
	
	
}
