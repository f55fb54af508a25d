/*
 * Holds one report entry for a pattern: its Severity, an occurrence count and several text forms
 * of the message. The constructors chain, each one adding one more text to the fields set by the
 * shorter one. The getters for the detailed, YC header and API texts fall back to other texts when
 * their own is null, and every such chain ends at the header text.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.framework.entity.Severity;

public class ProblemCountDescription {
	public ProblemCountDescription(Severity severity, Pattern pattern, Integer count) {
		this.severity = severity;
		this.pattern = pattern;
		// The count parameter is an Integer that is unboxed into the int field, so passing null
		// throws NullPointerException.
		this.counter = count;
	}

	/**
	 * @param severity
	 * @param pattern
	 * @param count
	 * @param inlineDescription
	 * @param headerDescription
	 */
	public ProblemCountDescription(Severity severity, Pattern pattern, Integer count, String inlineDescription, String headerDescription) {
		this(severity, pattern, count);
		this.inlineDescription = inlineDescription;
		this.headerDescription = headerDescription;
	}

	/**
	 * @param severity
	 * @param pattern
	 * @param count
	 * @param inlineDescription
	 * @param headerDescription
	 * @param detailedDescription
	 */
	public ProblemCountDescription(Severity severity, Pattern pattern, Integer count, String inlineDescription, String headerDescription, String detailedDescription) {
		this(severity, pattern, count, inlineDescription, headerDescription);
		this.detailedDescription = detailedDescription;
	}

	/**
	 * @param severity
	 * @param pattern
	 * @param count
	 * @param inlineDescription
	 * @param headerDescription
	 * @param detailedDescription
	 * @param apiDescription
	 */
	public ProblemCountDescription(Severity severity, Pattern pattern, Integer count, String inlineDescription, String headerDescription, String detailedDescription, String apiDescription) {
		this(severity, pattern, count, inlineDescription, headerDescription, detailedDescription);
		this.apiDescription = apiDescription;
	}

	private Pattern pattern;
	private Severity severity;
	private String inlineDescription;
	private String headerDescription;
	private String ycHeaderDescription;
	private String detailedDescription;
	private String apiDescription;
	/**
	 * Starts at 0 and is kept apart from processErrorCounter. getCounter returns it boxed as an
	 * Integer, while setCounter takes an int.
	 */
	private int counter;
	private int processErrorCounter;
	
	public int getProcessErrorCounter() {
		return processErrorCounter;
	}
	public void setProcessErrorCounter(int processErrorCounter) {
		this.processErrorCounter = processErrorCounter;
	}
	public String getHeaderDescription() {
		return headerDescription;
	}
	public void setHeaderDescription(String headerDescription) {
		this.headerDescription = headerDescription;
	}
	public Integer getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	/**
	 * The plain description is the inline text with no fallback, so this can return null even when
	 * getDetailedDescription still yields the header.
	 */
	public String getDescription() {

		return inlineDescription;
	}

	public void setDescription(String description) {
		this.inlineDescription = description;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	public Severity getSeverity() {
		return severity;
	}
	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	/*
	 * Returns the detailed description if it is not null.
	 * Else if inline description is not null, i.e. but detailed is, then
	 *  return the inline description.
	 * Else return the header description.
	 */
	public String getDetailedDescription() {
		// Example: with detailed null, inline "x" and header "h", the result is "x". If inline is
		// also null, the result is "h".
		if(detailedDescription  != null) {
			return detailedDescription ;
		}
		if(inlineDescription  != null) {
			return inlineDescription ;
		}
		
		return headerDescription;
	}
	public String getYCHeaderDescription(){
		// ycHeaderDescription is null unless its setter has been called, because no constructor
		// sets it; while it is null, the plain header is returned.
		if(ycHeaderDescription != null) return ycHeaderDescription;
		return headerDescription;
	}
	public void setYCHeaderDescription(String ycHeaderDescription){
		this.ycHeaderDescription = ycHeaderDescription;
	}

	public void setDetailedDescription(String detailedDescription) {
		this.detailedDescription = detailedDescription;
	}

	/**
	 * Falls back to the header text, so ProblemCountDescriptionType.API_DESCRIPTION gets null here
	 * only when both the api and header texts are null.
	 */
	public String getApiDescription(){
		if(apiDescription != null) return apiDescription;
		return headerDescription;
	}

	public void setApiDescription(String apiDescription) {
		this.apiDescription = apiDescription;
	}
}
