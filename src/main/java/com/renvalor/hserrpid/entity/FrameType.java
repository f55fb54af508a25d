package com.renvalor.hserrpid.entity;

/**
 * Frame type markers printed before each frame in a HotSpot crash log.
 */
public enum FrameType {

	C("Native C frame"),
	/**
	 * Constant names are case-sensitive, so j and J, and v and V, are distinct markers.
	 */
	j("Interpreted Java frame"),
	V("VM frame"),
	v("VM generated stub frame"),
	J("Other frame types, including compiled Java frames");

	private String description;

	FrameType(String description) {
		this.description = description;
	}

}
