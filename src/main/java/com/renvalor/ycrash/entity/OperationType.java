/*
 * The create, read, update and delete operations plus STATUS, with a lookup from a name string.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;

public enum OperationType {

	CREATE, READ, UPDATE, DELETE, STATUS;

	/**
	 * Returns null for text that StringUtil rejects. Other text goes through valueOf, which needs
	 * the exact constant name, such as "READ", and throws IllegalArgumentException otherwise.
	 */
	public static OperationType getOperationType(String value) {

		if (!StringUtil.isValid(value)) {
			return null;
		}

		if (valueOf(value).equals(OperationType.CREATE)) {
			return CREATE;
		}

		if (valueOf(value).equals(OperationType.READ)) {
			return READ;
		}
		
		if (valueOf(value).equals(OperationType.UPDATE)) {
			return UPDATE;
		}

		if (valueOf(value).equals(OperationType.DELETE)) {
			return DELETE;
		}
		
		if (valueOf(value).equals(OperationType.STATUS)) {
			return STATUS;
		}

		return null;
	}

}
