/*
 * Holds the vmstat series, each set separately and null until set. Reading sample i across several
 * series depends on the producer giving every list the same length and order, because nothing here
 * links them.
 */
package com.renvalor.ycrash.entity.vmstat.analysis;

import java.util.Calendar;
import java.util.List;

/**
 * vmstat columns as series, one value per sample: processes waiting (r) and blocked (b), memory
 * in KB (used = swpd, free), swap in/out (si, so), blocks in/out (bi, bo), interrupts (in),
 * context switches (cs), and busy CPU % (us + sy + wa + st). timestamps is null when the samples
 * carry no time.
 */
public class VMStatAnalysisResult {

	private List<Calendar> timestamps;
	/**
	 * Entries are boxed Integers, so unboxing an entry that the producer stored as null throws
	 * NullPointerException.
	 */
	private List<Integer> r;
	private List<Integer> b;
	private List<Integer> used;
	private List<Integer> free;
	private List<Integer> si;
	private List<Integer> so;
	private List<Integer> bi;
	private List<Integer> bo;
	private List<Integer> in;
	private List<Integer> cs;
	/**
	 * One combined value per sample, made of us + sy + wa + st. For example, 10, 5, 3 and 0 give
	 * 18. Idle time (id) is not included.
	 */
	private List<Integer> cpu;

	public List<Calendar> getTimestamps() {
		return timestamps;
	}

	public void setTimestamps(List<Calendar> timestamps) {
		this.timestamps = timestamps;
	}

	public List<Integer> getR() {
		return r;
	}

	public void setR(List<Integer> r) {
		this.r = r;
	}

	public List<Integer> getB() {
		return b;
	}

	public void setB(List<Integer> b) {
		this.b = b;
	}

	public List<Integer> getUsed() {
		return used;
	}

	public void setUsed(List<Integer> used) {
		this.used = used;
	}

	public List<Integer> getFree() {
		return free;
	}

	public void setFree(List<Integer> free) {
		this.free = free;
	}

	public List<Integer> getSi() {
		return si;
	}

	public void setSi(List<Integer> si) {
		this.si = si;
	}

	public List<Integer> getSo() {
		return so;
	}

	public void setSo(List<Integer> so) {
		this.so = so;
	}

	public List<Integer> getBi() {
		return bi;
	}

	public void setBi(List<Integer> bi) {
		this.bi = bi;
	}

	public List<Integer> getBo() {
		return bo;
	}

	public void setBo(List<Integer> bo) {
		this.bo = bo;
	}

	public List<Integer> getIn() {
		return in;
	}

	public void setIn(List<Integer> in) {
		this.in = in;
	}

	public List<Integer> getCs() {
		return cs;
	}

	public void setCs(List<Integer> cs) {
		this.cs = cs;
	}

	public List<Integer> getCpu() {
		return cpu;
	}

	public void setCpu(List<Integer> cpu) {
		this.cpu = cpu;
	}
}
