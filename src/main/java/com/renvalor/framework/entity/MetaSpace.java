/*
 * Wraps one MemoryStats under usage; it reads null until setUsage runs.
 */
package com.renvalor.framework.entity;

public class MetaSpace {
	private MemoryStats usage;

	public MemoryStats getUsage() {
		return this.usage;
	}

	public void setUsage(MemoryStats usage) {
		this.usage = usage;
	}
}
