/*
 * Holds the parts of one thread line as strings. They are set only through the constructors and
 * read through getters, and the class does no parsing of its own.
 */
package com.renvalor.hserrpid.entity;

/**
 * A thread line of a crash log, e.g.
 * "=>0x00007f12 JavaThread "main" [_thread_in_native, id=4242, stack(...)]".
 * Only the name is known for the current thread when the log gives just its name.
 */
public class HsErrPidThread {

	private String pointer;

	private String type;

	private String name;

	private String state;

	private String nativeId;

	/**
	 * Used when only the thread's name is known; pointer, type, state and nativeId stay null.
	 */
	public HsErrPidThread(String name) {
		this.name = name;
	}

	public HsErrPidThread(String pointer, String type, String name, String state, String nativeId) {
		this.pointer = pointer;
		this.type = type;
		this.name = name;
		this.state = state;
		this.nativeId = nativeId;
	}

	public String getPointer() {
		return pointer;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public String getNativeId() {
		return nativeId;
	}
}
