/*
 * Lists technical findings; logMessage puts the fixed prefix before each label and appends the
 * "FILE" value from the log4j thread context.
 */
package com.renvalor.framework;

import org.apache.logging.log4j.ThreadContext;

public enum TechnicalOppurtunity {
	
	PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE("Peak memory utilization is higher than allocated size") ,
	LESS_EVENTS("Less Events generated"),
	TOO_MANY_LINES_IGNORED("Too many lines ignored");
	
	
	
	private String text;
	
	protected static final String TECHNICAL_OPPURTUNITY = "Technical Oppurtunity: "; 
	
	TechnicalOppurtunity(String text) {
		this.text = text;
	}
	
	public String logMessage() {
		return TECHNICAL_OPPURTUNITY + text + ", GC File:" + ThreadContext.get("FILE");
	}
	
}
