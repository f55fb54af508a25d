/*
 * Holds four Metaspace-style sizes as read from a log; each stays null when the log line lacks it.
 */
package com.renvalor.diamondgc.entity;

/**
 * Used, capacity, committed and reserved sizes (KB) of a space such as Metaspace; any may be null.
 */
public class UCCR {

	private Long used;
	private Long capacity;
	private Long committed;
	private Long reserved;

	public UCCR(Long used, Long capacity, Long committed, Long reserved) {
		this.used = used;
		this.capacity = capacity;
		this.committed = committed;
		this.reserved = reserved;
	}

	public Long getUsed() {
		return used;
	}

	public Long getCapacity() {
		return capacity;
	}

	public Long getCommitted() {
		return committed;
	}

	public Long getReserved() {
		return reserved;
	}

	@Override
	public String toString() {
		// Missing values print as "nullK", so the text always shows all four fields.
		return "used " + used + "K, capacity " + capacity + "K, committed " + committed + "K, reserved " + reserved + "K";
	}
}
