/*
 * An immutable pair used as a map key, with equality and hashing over both parts. A null host or
 * state is allowed, and two nulls compare equal.
 */
package com.renvalor.ycrash.entity.netstat.analysis;

import java.util.Objects;

/**
 * A foreign host together with a TCP state; a map key, so equal host and state are equal.
 */
public class HostState {

	private String host;
	private String state;

	public HostState(String host, String state) {
		this.host = host;
		this.state = state;
	}

	public String getHost() {
		return host;
	}

	public String getState() {
		return state;
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, state);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		HostState other = (HostState) obj;
		return Objects.equals(host, other.host) && Objects.equals(state, other.state);
	}

	@Override
	public String toString() {
		// Joins the two parts with a space; for example, host "db" with state ESTABLISHED prints
		// "db ESTABLISHED".
		return host + " " + state;
	}
}
