/*
 * Records one thread, by name and unique id, together with the ids of the dumps it was seen in,
 * which addDumpId appends.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SameThreadAcrossDumps {
	public SameThreadAcrossDumps() {
	}
	
	public SameThreadAcrossDumps(String name, String uniqueId, Integer dumpId) {
		this.name = name;
		this.uniqueThreadId = uniqueId;
		// The initial capacity of 5 is only a sizing hint; the list grows past it as needed.
		this.dumpIds = new ArrayList<>(5);
		this.dumpIds.add(dumpId);
	}
	
	public void addDumpId(Integer dumpId) {
		// The no-argument constructor leaves dumpIds null, so the list is created on first use.
		if (dumpIds == null) this.dumpIds = new ArrayList<>();
		this.dumpIds.add(dumpId);
	}
	
	private String name;
	private String uniqueThreadId;
	private List<Integer> dumpIds;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUniqueThreadId() {
		return uniqueThreadId;
	}
	public void setUniqueThreadId(String uniqueThreadId) {
		this.uniqueThreadId = uniqueThreadId;
	}
	public List<Integer> getDumpIds() {
		return dumpIds;
	}
	public void setDumpIds(List<Integer> dumpId) {
		this.dumpIds = dumpId;
	}
	
	@Override
	public String toString() {
		return "[ThreadName="+this.name+", ThreadId="+this.uniqueThreadId+", Dump Ids="+dumpIds+"]";
	}
	@Override
	public int hashCode() {
		// Hash and equality both include the order-sensitive dumpIds list, so adding a dump id
		// changes them. An instance must not be mutated while it is held in a hash-based set or
		// used as a map key.
		return Objects.hash(name, dumpIds, uniqueThreadId);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass())return false;
		
		SameThreadAcrossDumps other = (SameThreadAcrossDumps) obj;
		return Objects.equals(dumpIds, other.dumpIds) 
				&& Objects.equals(uniqueThreadId, other.uniqueThreadId)
				&& Objects.equals(name, other.name);
	}
}
