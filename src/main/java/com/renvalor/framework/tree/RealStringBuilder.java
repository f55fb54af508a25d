/*
 * TreeStringBuilder backed by a StringBuilder. append returns this for chaining, and both the
 * public field and getStringBuilder expose the live buffer.
 */
package com.renvalor.framework.tree;

public class RealStringBuilder implements TreeStringBuilder {
	
	public static final String EMPTY_STRING = "";
	
	public StringBuilder builder;
	
	public RealStringBuilder() {
		this.builder = new StringBuilder();
	}

	
	public TreeStringBuilder append(String string) {
		this.builder.append(string);
		return this;
	}


	public String toString() {
		return this.builder.toString();
	}


	public StringBuilder getStringBuilder() {
		return builder;
	}
}
