/*
 * Serializable record of an object's address, class id, trace, shallow size, trimmed field count,
 * references and retained size, with no methods.
 */
package com.renvalor.heaphero.entity;

import java.io.Serializable;
import java.util.List;

public class ObjectUnit2 implements Serializable {
	protected String 				address;
	protected int					classId;
	protected int					trace;
	protected long					size; // shallow size
	protected int					trimmedFieldCount;
	private List<Field>				references;
	protected long					retainedSize;
}
