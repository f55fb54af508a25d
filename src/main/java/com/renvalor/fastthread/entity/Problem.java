/*
 * Pairs a detected Pattern with its Result grade, optionally tagged with the id of the dump it
 * came from.
 */
package com.renvalor.fastthread.entity;

public class Problem {
	public Problem(Pattern pattern, Result result) {
		this.pattern = pattern;
		this.result = result;
	}

	public Problem(Pattern pattern, Result result, int threadDumpId) {
		this.pattern = pattern;
		this.result = result;
		this.threadDumpId = threadDumpId;
	}

	private Pattern pattern;
	private Result result;
	/**
	 * Stays 0 when the two-argument constructor is used, so this default cannot be told apart from
	 * a dump whose id really is 0.
	 */
	private int threadDumpId;
	
	public Pattern getPattern() {
		return pattern;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
	public int getThreadDumpId() {
		return threadDumpId;
	}

	public void setThreadDumpId(int threadDumpId) {
		this.threadDumpId = threadDumpId;
	}
}
