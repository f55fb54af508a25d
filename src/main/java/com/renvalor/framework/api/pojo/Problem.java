/*
 * Pairs a severity with its text for one finding in an API answer; both fields are set only
 * through the two-argument constructor.
 */
package com.renvalor.framework.api.pojo;

/**
 * One problem an analysis found, as the API answers carry it (Gson maps the fields level and
 * description).
 */
public class Problem {

	private ProblemLevel level;

	private String description;

	public Problem() {
	}

	public Problem(ProblemLevel level, String description) {
		this.level = level;
		this.description = description;
	}

	public ProblemLevel getLevel() {
		return level;
	}

	public String getDescription() {
		return description;
	}
}
