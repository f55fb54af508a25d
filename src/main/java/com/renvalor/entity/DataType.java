/*
 * Fixed set of artefact kinds, each with a token; getText returns that token rather than the
 * constant name, e.g. HEAP_DUMP gives "heap_dump".
 */
package com.renvalor.entity;

/**
 * A kind of captured artefact, known by a lower-case token that its file names contain
 * (FileFilter.compressSampeTypeFiles zips the files of one kind).
 */
public enum DataType {
	GC("gc"),
	THREAD_DUMP("threaddump"),
	HEAP_DUMP("heap_dump");

	private final String text;

	DataType(String text) {
		this.text = text;
	}

	/**
	 * @return the lower-case token that file names of this kind contain.
	 */
	public String getText() {
		return text;
	}
}
