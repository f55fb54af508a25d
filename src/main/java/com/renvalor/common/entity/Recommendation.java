/*
 * Holds one issue and an optional suggested fix as plain text. The one-argument constructor leaves
 * the solution null.
 */
package com.renvalor.common.entity;

public class Recommendation {

	private String issue;

	private String solution;

	public Recommendation(String problemStatement) {
		this.issue = problemStatement;
	}
	
	public Recommendation(String problemStatement, String solution) {
		this.issue = problemStatement;
		this.solution = solution;
	}
	
	/**
	 * These accessors read and write the issue field under the problem-statement name, so the
	 * field name and the property name differ.
	 */
	public String getProblemStatement() {
		return issue;
	}

	public void setProblemStatement(String problemStatement) {
		this.issue = problemStatement;
	}

	public String getSolution() {
		return solution;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	@Override
	public String toString() {
		return "Recommendation [issue=" + issue + ", solution=" + solution + "]";
	}
}
