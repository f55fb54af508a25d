/*
 * Names each kind of diagnostic data and ties it to three strings: a short text code, a file name
 * and the agent's file name. The two static lookups scan values() in declaration order with
 * case-sensitive equals. Each returns the first constant whose code or agent file name matches, or
 * null. The file names are exposed through accessors named after the fields, without a get prefix.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;

public enum YCrashDataType {
	GC("gc", "gc-api-response.json", "gc.log"), 
	THREAD_DUMP("td", "td-api-response.json", "threaddump.out"),
	HEAP_DUMP("hd", "hd-api-response.json", "heap_dump.zip"),
	HDSUB("hdsub", "hdsub.txt", "hdsub.out"),
	VMSTAT("vmstat", "vmstat.txt", "vmstat.out"),
	TOP("top", "top.txt", "top.out"),
	TOP_H("toph", "top-h.txt", "topdashH.out"),
	DF("df", "df.txt", "disk.out"),
	CPU("cpu", "cpu.txt", "cpu.out"),
	PS("ps", "ps.txt", "ps.out"),
	META_DATA("meta", "metadata.txt", "meta-info.txt"),
	NETSTAT("ns", "netstat.txt", "netstat.out"),
	PING("ping", "ping.txt","ping.out"),
	DMESG("dmesg", "dmesg.txt", "dmesg.out"), 
	KERNEL("kernel", "kernel.txt", "kernel.out"),
	APP_LOG("applog", "applog.txt", "applog.out"),
	AGENT_LOG("agentlog","agentlog.txt","agentlog.out"),
	ACCESS_LOG("accesslog","accesslog.txt","accesslog.out"),
	NOTES("note", "notes.txt", "notes.txt");
	

	private YCrashDataType(String text, String fileName, String agentFileName) {
		this.text = text;
		this.fileName = fileName;
		this.agentFileName = agentFileName;
	}

	private String text;
	private String fileName;
	private String agentFileName;

	/**
	 * Returns null for text that StringUtil rejects or that matches no code; for example, "toph"
	 * gives TOP_H, while "TOPH" gives null.
	 */
	public static YCrashDataType fromText(String text) {
		if (!StringUtil.isValid(text)) {
			return null;
		}

		for (YCrashDataType dataType : YCrashDataType.values()) {
			if (text.equals(dataType.text)) {
				return dataType;
			}
		}

		return null;
	}
	
	/**
	 * NOTES uses notes.txt for both names, so "notes.txt" maps to NOTES here.
	 */
	public static YCrashDataType fromAgentFileName(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return null;
		}

		for (YCrashDataType dataType : YCrashDataType.values()) {
			if (fileName.equals(dataType.agentFileName)) {
				return dataType;
			}
		}

		return null;
	}

	public String getText() {
		return this.text;
	}

	public String fileName() {
		return fileName;
	}

	public String agentFileName() {
		return agentFileName;
	}

}
