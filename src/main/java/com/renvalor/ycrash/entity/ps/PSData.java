/*
 * An immutable pair of a process's CPU time and its command line, both kept as the raw text the
 * caller passed.
 */
package com.renvalor.ycrash.entity.ps;

/**
 * The CPU time and the full command line of one process, from ps -eLf.
 */
public class PSData {

	private String time;
	private String command;

	public PSData(String time, String command) {
		this.time = time;
		this.command = command;
	}

	public String getTime() {
		return time;
	}

	public String getCommand() {
		return command;
	}
}
