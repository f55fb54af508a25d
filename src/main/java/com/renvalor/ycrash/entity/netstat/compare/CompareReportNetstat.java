/*
 * Collects CompareData entries for a netstat comparison report, keyed by TCP state, host state,
 * protocol and host. Each add method creates its HashMap on first use and then puts the entry. A
 * second add with the same key replaces the earlier CompareData rather than merging with it.
 * protocols has no add method and is filled only through setProtocols.
 */
package com.renvalor.ycrash.entity.netstat.compare;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;

import java.util.HashMap;
import java.util.Map;

public class CompareReportNetstat {
	private Map<String, CompareData> tcpStates;
	private Map<HostState, CompareData> hostStates;
	private Map<String, CompareData> protocols;
	private Map<String, CompareData> hosts;
	
	public void addTCPState(String tcpState, CompareData compareData) {
		if( this.tcpStates == null ) {
			this.tcpStates = new HashMap<>();
		}
		this.tcpStates.put(tcpState, compareData);
	}
	public void addHost(String host, CompareData compareData) {
		if( this.hosts == null ) {
			this.hosts = new HashMap<>();
		}
		this.hosts.put(host, compareData);
	}
	/**
	 * Despite the plural name, each call stores a single entry, just as addTCPState does.
	 */
	public void addHostStates(HostState hostState, CompareData compareData) {
		if( this.hostStates == null ) {
			this.hostStates = new HashMap<>();
		}
		this.hostStates.put(hostState, compareData);
	}
	public Map<String, CompareData> getTcpStates() {
		return tcpStates;
	}
	public void setTcpStates(Map<String, CompareData> tcpStates) {
		this.tcpStates = tcpStates;
	}
	public Map<String, CompareData> getHosts() {
		return hosts;
	}
	public void setHosts(Map<String, CompareData> hosts) {
		this.hosts = hosts;
	}
	public Map<String, CompareData> getProtocols() {
		return protocols;
	}
	public void setProtocols(Map<String, CompareData> protocols) {
		this.protocols = protocols;
	}
	public Map<HostState, CompareData> getHostStates() {
		return hostStates;
	}
	public void setHostStates(Map<HostState, CompareData> hostStates) {
		this.hostStates = hostStates;
	}
}
