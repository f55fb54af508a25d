/*
 * Contract for chainable text appending that also exposes an underlying StringBuilder.
 */
package com.renvalor.framework.tree;

public interface TreeStringBuilder {
	
	public TreeStringBuilder append(String string);
	public String toString();
	public StringBuilder getStringBuilder();
	

}
