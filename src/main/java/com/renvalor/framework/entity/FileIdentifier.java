/*
 * Carries a payload from PayloadReaderOne to the API workflow: a stored path on disk, or lines
 * held in memory, together with the payload's name.
 */
package com.renvalor.framework.entity;

import java.util.List;

/**
 * Where an uploaded payload was stored (path) and the name it came with (fileName).
 */
public class FileIdentifier {

	private final String path;

	private final String fileName;

	/**
	 * Not final, since readPayload sets it after construction.
	 */
	private List<String> lines;

	public FileIdentifier(String path, String fileName) {
		this.path = path;
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public String getFileName() {
		return fileName;
	}

	/** @return the payload's lines when it was read to memory, else null. */
	public List<String> getLines() {
		return lines;
	}

	public void setLines(List<String> lines) {
		this.lines = lines;
	}
}
