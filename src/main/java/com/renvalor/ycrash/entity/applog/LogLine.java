/*
 * Pairs one raw log line with its severity. Both are fixed at construction and there are no
 * setters, so changing either needs a new instance.
 */
package com.renvalor.ycrash.entity.applog;

import com.renvalor.framework.entity.Severity;

/**
 * One application log line and the severity AppLogAnalyzer gave it.
 */
public class LogLine {

	private String line;
	private Severity severity;

	public LogLine(String line, Severity severity) {
		this.line = line;
		this.severity = severity;
	}

	public String getLine() {
		return line;
	}

	public Severity getSeverity() {
		return severity;
	}
}
