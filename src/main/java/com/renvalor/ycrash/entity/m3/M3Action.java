/*
 * Records one returned action, with value equality over pid, action and timestamp. A set or a
 * history check therefore treats two records of the same command for the same process at the same
 * millisecond as one record. The no-argument constructor leaves pid and action null and timestamp
 * at 0.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.Objects;

/**
 * One action the M3 fin decision returned to the agent: the process it was for, the command
 * (e.g. "capture 1234") and when (epoch milliseconds). Kept in m3-action-history.txt.
 */
public class M3Action {

	private String pid;
	private String action;
	private long timestamp;

	public M3Action() {
	}

	public M3Action(String pid, String action, long timestamp) {
		this.pid = pid;
		this.action = action;
		this.timestamp = timestamp;
	}

	public String getPid() {
		return pid;
	}

	public String getAction() {
		return action;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof M3Action)) {
			return false;
		}
		M3Action other = (M3Action) obj;
		// Uses instanceof rather than a getClass comparison, so an instance of a subclass can
		// equal an M3Action that has the same three fields.
		return timestamp == other.timestamp && Objects.equals(pid, other.pid) && Objects.equals(action, other.action);
	}

	@Override
	public int hashCode() {
		return Objects.hash(pid, action, timestamp);
	}
}
