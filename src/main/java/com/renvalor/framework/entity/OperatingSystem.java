/*
 * Holds operating system facts as strings filled through setters, with no parsing or range checks.
 * A number such as the processor count stays text, and any value, null included, is stored as
 * given.
 */
package com.renvalor.framework.entity;

/**
 * The operating system section of DebugInfo, in the shape of
 * java.lang.management.OperatingSystemMXBean, kept as text like the other diagnostics beans.
 */
public class OperatingSystem {
	private String name;

	private String arch;

	private String version;

	private String availableProcessors;

	/**
	 * OperatingSystemMXBean reports a negative load average where none is available; such a value
	 * would be kept here as its text.
	 */
	private String systemLoadAverage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAvailableProcessors() {
		return availableProcessors;
	}

	public void setAvailableProcessors(String availableProcessors) {
		this.availableProcessors = availableProcessors;
	}

	public String getSystemLoadAverage() {
		return systemLoadAverage;
	}

	public void setSystemLoadAverage(String systemLoadAverage) {
		this.systemLoadAverage = systemLoadAverage;
	}
}
