/*
 * Holds one parsed netstat connection. Only pid has a setter, so every other field is fixed by
 * whichever constructor the parser picks.
 */
package com.renvalor.ycrash.entity.netstat;

/**
 * One connection line of netstat. The queues and pid are 0 when the output has no such column.
 */
public class NetstatRow {

	private long pid;
	private String protocol;
	private long recvQ;
	private long sendQ;
	private String localAddress;
	private String foreignAddress;
	private String state;

	/**
	 * Used for output that has no queue or pid columns. pid, recvQ and sendQ keep the long default
	 * of 0.
	 */
	public NetstatRow(String protocol, String localAddress, String foreignAddress, String state) {
		this.protocol = protocol;
		this.localAddress = localAddress;
		this.foreignAddress = foreignAddress;
		this.state = state;
	}

	/**
	 * Full form. It hands the shared text fields to the short constructor first, then sets the
	 * three numeric columns.
	 */
	public NetstatRow(long pid, String protocol, long recvQ, long sendQ, String localAddress, String foreignAddress, String state) {
		this(protocol, localAddress, foreignAddress, state);
		this.pid = pid;
		this.recvQ = recvQ;
		this.sendQ = sendQ;
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getProtocol() {
		return protocol;
	}

	public long getRecvQ() {
		return recvQ;
	}

	public long getSendQ() {
		return sendQ;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public String getForeignAddress() {
		return foreignAddress;
	}

	public String getState() {
		return state;
	}
}
