/*
 * Wraps one MemoryStats under usage; null until setUsage is called.
 */
package com.renvalor.framework.entity;

public class PSSurvivorSpace {
	private MemoryStats usage;

	public MemoryStats getUsage() {
		return this.usage;
	}

	public void setUsage(MemoryStats usage) {
		this.usage = usage;
	}
}
