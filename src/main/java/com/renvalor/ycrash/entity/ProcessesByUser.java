/*
 * Pairs a user name with a process count and sorts in descending order of count.
 */
package com.renvalor.ycrash.entity;

import java.util.Objects;

public class ProcessesByUser implements Comparable<ProcessesByUser> {
	public ProcessesByUser(String userName, Integer processCount) {
		super();
		this.userName = userName;
		ProcessCount = processCount;
	}

	private String userName;
	private Integer ProcessCount;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getProcessCount() {
		return ProcessCount;
	}

	public void setProcessCount(Integer processCount) {
		ProcessCount = processCount;
	}

	/**
	 * Higher counts come first: 5 against 3 returns -1. Equal counts, including both null, return
	 * 0. A null argument returns -1.
	 */
	@Override
	public int compareTo(ProcessesByUser processesByUser) {
		if (processesByUser == null) {
			return -1;
		}
		if (Objects.equals(processesByUser.getProcessCount(), this.getProcessCount())) {
			return 0;
		}
		if (this.getProcessCount() > processesByUser.getProcessCount()) {
			return -1;
		}
		return 1;
	}

}
