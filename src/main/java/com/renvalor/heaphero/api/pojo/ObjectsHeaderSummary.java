/*
 * Holds object-header figures for an API response: three pre-formatted string values and a list of
 * ObjectHeader entries, each set and read through plain accessors with no validation or
 * derivation.
 */
package com.renvalor.heaphero.api.pojo;

import java.util.List;

public class ObjectsHeaderSummary {

	private String objectHeaderSize;
	private String allHeadersSize;
	private String allHeadersPercentage;
	/**
	 * Per-entry details; stays null until setObjectsHeader is called, and the getter returns the
	 * same list reference that was set.
	 */
	private List<ObjectHeader> objectsHeader;
	
	public String getObjectHeaderSize() {
		return objectHeaderSize;
	}
	public void setObjectHeaderSize(String objectHeaderSize) {
		this.objectHeaderSize = objectHeaderSize;
	}
	public String getAllHeadersSize() {
		return allHeadersSize;
	}
	public void setAllHeadersSize(String allHeadersSize) {
		this.allHeadersSize = allHeadersSize;
	}
	public String getAllHeadersPercentage() {
		return allHeadersPercentage;
	}
	public void setAllHeadersPercentage(String allHeadersPercentage) {
		this.allHeadersPercentage = allHeadersPercentage;
	}
	public List<ObjectHeader> getObjectsHeader() {
		return objectsHeader;
	}
	public void setObjectsHeader(List<ObjectHeader> objectsHeader) {
		this.objectsHeader = objectsHeader;
	}
	
	
	
	
	

}
