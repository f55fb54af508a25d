/*
 * TreeStringBuilder that discards every append, so a tree walk can run only for its counters.
 */
package com.renvalor.framework.tree;

public class NoOpStringBuilder implements TreeStringBuilder {

	public static final String EMPTY_STRING = "";

	@Override
	public TreeStringBuilder append(String string) {
		return this;
	}

	@Override
	public String toString() {
		return EMPTY_STRING;
	}

	@Override
	public StringBuilder getStringBuilder() {
		// Gives a new empty builder on each call.
		return new StringBuilder();
	}

}
