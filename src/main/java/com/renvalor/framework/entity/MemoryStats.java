/*
 * Holds the four usage figures of one memory area as strings, set one by one through setters.
 * Nothing parses or checks them, so any text, null included, is kept as given.
 */
package com.renvalor.framework.entity;

/**
 * One memory area's usage, in the shape of java.lang.management.MemoryUsage, kept as text like the
 * other diagnostics beans.
 */
public class MemoryStats {
	private String init;

	private String used;

	private String committed;

	private String max;

	public String getInit() {
		return init;
	}

	public void setInit(String init) {
		this.init = init;
	}

	public String getUsed() {
		return used;
	}

	public void setUsed(String used) {
		this.used = used;
	}

	public String getCommitted() {
		return committed;
	}

	public void setCommitted(String committed) {
		this.committed = committed;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}
}
