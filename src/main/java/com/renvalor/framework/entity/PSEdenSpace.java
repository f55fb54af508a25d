/*
 * Wraps one MemoryStats under usage; getUsage returns null until it is set.
 */
package com.renvalor.framework.entity;

public class PSEdenSpace {
	private MemoryStats usage;

	public MemoryStats getUsage() {
		return this.usage;
	}

	public void setUsage(MemoryStats usage) {
		this.usage = usage;
	}
}
