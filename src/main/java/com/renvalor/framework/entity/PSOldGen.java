/*
 * Wraps one MemoryStats under usage, stored and returned as given.
 */
package com.renvalor.framework.entity;

public class PSOldGen {
	private MemoryStats usage;

	public MemoryStats getUsage() {
		return this.usage;
	}

	public void setUsage(MemoryStats usage) {
		this.usage = usage;
	}
}
