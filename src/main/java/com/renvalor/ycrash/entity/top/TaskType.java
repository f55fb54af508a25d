/*
 * Maps top's single-letter process states and their spelled-out names to TaskType constants and
 * back.
 */
package com.renvalor.ycrash.entity.top;

import com.renvalor.util.StringUtil;

/**
 * Process states reported by top, with their single-letter code and their text form.
 */
public enum TaskType {
	
	UNINTERRUPTIBLE_SLEEP("D", "uninterruptible sleep"),
	RUNNING("R", "running"),
	SLEEPING("S", "sleeping"),
	STOPPED("T", "stopped"),
	IDLE("I", "idle"),
	ZOMBIE("Z", "zombie");
	
	private String code;
	private String text;
	
	private TaskType(String code, String text) {
		this.code = code;
		this.text = text;
	}
	
	/**
	 * Exact, case-sensitive match against each code: "R" yields RUNNING, while "r" or an unknown
	 * letter yields null, as does any input StringUtil.isValid rejects.
	 */
	public static TaskType fromCode(String text) {
		if(!StringUtil.isValid(text)) {
			return null;
		}
		for (TaskType taskType : TaskType.values()) {
			if (taskType.code.equals(text)) {
				return taskType;
			}
		}
		return null;
	}
	
	/**
	 * Same lookup against the text names: "sleeping" gives SLEEPING, but "Sleeping" gives null.
	 */
	public static TaskType fromText(String text) {
		if(!StringUtil.isValid(text)) {
			return null;
		}
		for (TaskType taskType : TaskType.values()) {
			if (taskType.text.equals(text)) {
				return taskType;
			}
		}
		return null;
	}
	
	public String code() {
		return this.code;
	}
		
	public String text() {
		return this.text;
	}
}
