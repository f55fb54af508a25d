package com.renvalor.fastthread.entity;

/**
 * Number of thread groups, plus the JavaScript rows built for them.
 */
public class ThreadGroupSummary {
	private Integer threadGroupCount;
	/**
	 * Builds the Javascript array [...] of total count of each thread state of every threadGroup
	 * 
	 * Eg: ['group name', total_ach, total_nah, total_BB]
	 */
	private StringBuilder threadStatesJS;

	/**
	 * The builder is kept by reference, so later appends by the caller show in getThreadStatesJS.
	 */
	public ThreadGroupSummary(Integer threadGroupCount, StringBuilder threadStatesJS) {
		this.threadGroupCount = threadGroupCount;
		this.threadStatesJS = threadStatesJS;
	}
	
	public Integer getThreadGroupCount() {
		return threadGroupCount;
	}

	public void setThreadGroupCount(Integer threadGroupCount) {
		this.threadGroupCount = threadGroupCount;
	}

	public StringBuilder getThreadStatesJS() {
		return threadStatesJS;
	}

	public void setThreadStatesJS(StringBuilder threadStatesJS) {
		this.threadStatesJS = threadStatesJS;
	}	
}
