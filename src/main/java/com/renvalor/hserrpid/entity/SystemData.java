/*
 * Mutable holder of the SYSTEM section's texts, filled through its setters. Any line not set stays
 * null, and nothing checks or parses the values.
 */
package com.renvalor.hserrpid.entity;

/**
 * The SYSTEM section of a crash log: the OS, CPU, memory and vm_info lines, as text.
 */
public class SystemData {

	private String os;

	private String cpu;

	private String memory;

	private String vmInfo;

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getMemory() {
		return memory;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}

	public String getVmInfo() {
		return vmInfo;
	}

	public void setVmInfo(String vmInfo) {
		this.vmInfo = vmInfo;
	}
}
