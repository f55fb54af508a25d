/*
 * Wraps the list of analysed lines by reference. A null list passed in stays null.
 */
package com.renvalor.ycrash.entity.applog;

import java.util.List;

/**
 * The analysed lines of an application log, in file order.
 */
public class AppLog {

	private List<LogLine> logLines;

	public AppLog(List<LogLine> logLines) {
		this.logLines = logLines;
	}

	public List<LogLine> getLogLines() {
		return logLines;
	}
}
