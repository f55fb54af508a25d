package com.renvalor.common.entity;

/**
 *  Operating system types.
 */
public enum OSType {

	/**
	 * Declaration order fixes ordinal() and values() order, so add new types at the end.
	 */
	LINUX,
	WINDOWS,
	GO,
	MAC;
}
