package com.renvalor.ycrash.entity.top;

/**
 * CPU usage categories reported by top; each also carries the label used for it by the second unix parser.
 */
public enum CPUType {
	
	us("usr"),
	sy("sys"),
	ni("nic"), 
	id("idle"), 
	wa("io"), 
	si("sirq"), 
	hi("irq"), 
	st("st");
	
	private String unixParser2Value;
	
	private CPUType(String unixParser2Value) {
		this.unixParser2Value = unixParser2Value;
	}	
	
	/**
	 * Returns the label the second unix parser matches, instead of the constant name.
	 */
	public String unixParser2Value() {
		return unixParser2Value;
	}
}
