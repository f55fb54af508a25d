/*
 * Tallies netstat observations into four counters, keyed by TCP state, host state, protocol and
 * host. Each increment method creates its HashMap on first use and then stores the previous count
 * plus one, so a map stays null until its first increment or setter call. The three-argument
 * constructor takes existing maps and leaves hosts null until incrementHost or setHosts runs.
 */
package com.renvalor.ycrash.entity.netstat.analysis;

import java.util.HashMap;
import java.util.Map;

public class NetstatAnalysisResult {
	private Map<String, Integer> tcpStates;
	private Map<HostState, Integer> hostStates;
	private Map<String, Integer> protocols;
	private Map<String, Integer> hosts;

	public NetstatAnalysisResult() {
	}

	public NetstatAnalysisResult(Map<String, Integer> tcpStates, Map<HostState, Integer> hostStates, Map<String, Integer> protocols) {
		this.tcpStates = tcpStates;
		this.hostStates = hostStates;
		this.protocols = protocols;
	}

	public void incrementProtocol(String protocol) {
		if( this.protocols == null ) {
			this.protocols = new HashMap<>();
		}

		// An absent key starts at 1; otherwise the count goes up by one, so calling
		// incrementProtocol("tcp") twice stores 1 and then 2. In a map created here, a null key is
		// counted like any other, since HashMap accepts it.
		Integer count = this.protocols.get(protocol);
		if( count == null ) {
			count = new Integer(1);
		} else {
			count = count + 1;
		}
		// put replaces the stored Integer because the boxed value cannot be changed in place.
		this.protocols.put(protocol, count);
	}

	public void incrementHost(String host) {
		if( this.hosts == null ) {
			this.hosts = new HashMap<>();
		}

		Integer count = this.hosts.get(host);
		if( count == null ) {
			count = new Integer(1);
		} else {
			count = count + 1;
		}
		this.hosts.put(host, count);
	}
	
	public void incrementHostState(HostState hostState) {
		if( this.hostStates == null ) {
			this.hostStates = new HashMap<>();
		}

		Integer count = this.hostStates.get(hostState);
		if( count == null ) {
			count = new Integer(1);
		} else {
			count = count + 1;
		}
		this.hostStates.put(hostState, count);
	}

	public void incrementTCPState(String tcpState) {
		if( this.tcpStates == null ) {
			this.tcpStates = new HashMap<>();
		}

		Integer count = this.tcpStates.get(tcpState);
		if( count == null ) {
			count = new Integer(1);
		} else {
			count = count + 1;
		}
		this.tcpStates.put(tcpState, count);
	}

	public Map<String, Integer> getTcpStates() {
		return tcpStates;
	}
	public void setTcpStates(Map<String, Integer> tcpStates) {
		this.tcpStates = tcpStates;
	}
	public Map<HostState, Integer> getHostStates() {
		return hostStates;
	}
	public void setHostStates(Map<HostState, Integer> hostStates) {
		this.hostStates = hostStates;
	}
	public Map<String, Integer> getProtocols() {
		return protocols;
	}
	public void setProtocols(Map<String, Integer> protocols) {
		this.protocols = protocols;
	}
	public Map<String, Integer> getHosts() {
		return hosts;
	}
	public void setHosts(Map<String, Integer> hosts) {
		this.hosts = hosts;
	}
}
