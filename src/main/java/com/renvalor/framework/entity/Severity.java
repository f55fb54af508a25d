/*
 * Three display severities and a mapping from ProblemLevel.
 */
package com.renvalor.framework.entity;

import com.renvalor.framework.api.pojo.ProblemLevel;

public enum Severity {
	DANGER,
	WARNING,
	NONE;
	
	/**
	 * Null input, and any level other than SEVERE or WARNING, maps to NONE.
	 */
	public static Severity getSeverity(ProblemLevel problemLevel) {
		if (problemLevel == null)
			return NONE;
		
		switch (problemLevel) {
		case SEVERE:
			return DANGER;
		case WARNING:
			return WARNING;
		default:
			return NONE;
		}
	}
}
