package com.renvalor.ycrash.entity.top;

import com.renvalor.util.StringUtil;

/**
 * One process row of the Windows process listing.
 */
public class TopWinTask {
		
	private long handle;
	
	/* non paged memory size is the physical non-pageable memory currently being used by applications on the computer */
	private double npm; 
	private double pm;
	private double ws; //working set
	
	/* Virtual Memory Size(VM(M)) is the amount of virtual memory allocated to a process and the column title is VM(M): */
	private double vm;
	
	private float cpu;
	
	//Identifies the (integer) process ID (PID) of a process
	private long id;
	
	//Identifies the (integer) session ID (SI or SessionId) of the process.
	private int si;
	
	//This string (ProcessName) identifies a process
	private String processName;
	
	/**
	 * A row is valid if it has a name accepted by StringUtil.isValid or a positive id. All other
	 * fields are ignored, so a row holding only memory figures is rejected.
	 */
	public boolean isValid() {
		if(StringUtil.isValid(this.processName)) {
			return Boolean.TRUE;
		}
		// An id of 0 or below does not count, so an unnamed row with id 0 is invalid.
		if(this.id  > 0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;		
	}

	public long getHandle() {
		return handle;
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}

	public double getNpm() {
		return npm;
	}

	public void setNpm(double npm) {
		this.npm = npm;
	}

	public double getPm() {
		return pm;
	}

	public void setPm(double pm) {
		this.pm = pm;
	}

	public double getWs() {
		return ws;
	}

	public void setWs(double ws) {
		this.ws = ws;
	}

	public float getCpu() {
		return cpu;
	}

	public void setCpu(float cpu) {
		this.cpu = cpu;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getSi() {
		return si;
	}

	public void setSi(int si) {
		this.si = si;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public double getVm() {
		return vm;
	}

	public void setVm(double vm) {
		this.vm = vm;
	}
}
