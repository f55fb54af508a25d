package com.renvalor.heaphero.entity;

/**
 * Kinds of GC roots.
 */
public enum RootUnitType {

	/**
	 * RootUnit stores its type as a String, not as this enum.
	 */
	JNI,
	SYSTEM_CLASS,
	THREAD,
	JAVA
}
