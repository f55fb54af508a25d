/*
 * Holds one GC root entry: its address, root type as free text, owning thread id and stack frame
 * id. getType always reports ROOT.
 */
package com.renvalor.heaphero.entity;

/**
 * GC root entry of the heap dump, with its root type, thread id and frame id.
 */
public class RootUnit extends MemoryUnit {

	private String rootUnitType;
	private String threadId;
	private int frameId;
	
	/**
	 * Leaves the root type and thread id null and frameId zero until the setters are called.
	 */
	public RootUnit() {
	}
	
	public RootUnit(final String address, final String rootUnitType, final String threadId, final int frameId) {
		// new String(address) throws NullPointerException when address is null.
		this.address 		= new String(address);
		this.rootUnitType	= rootUnitType;
		this.threadId 		= threadId;
		this.frameId 		= frameId;
	}
	
	@Override
	public MemoryUnit.MemoryUnitType getType() {
		return MemoryUnit.MemoryUnitType.ROOT;
	}

	public String getRootUnitType() {
		return this.rootUnitType;
	}

	public void setRootUnitType(final String rootUnitType) {
		this.rootUnitType = rootUnitType;
	}

	public String getThreadId() {
		return this.threadId;
	}

	public void setThreadId(final String threadId) {
		this.threadId = threadId;
	}

	public int getFrameId() {
		return this.frameId;
	}

	public void setFrameId(final int frameId) {
		this.frameId = frameId;
	}
}
