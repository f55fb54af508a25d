/*
 * Holds three error counters and a free-text tags string, and answers two questions: whether any
 * counter signals an error, and whether the tags contain a token. IC and AC are only stored and
 * returned here.
 */
package com.renvalor.ycrash.entity.notes;

public class Notes {
	private Integer gcError;
	private Integer tdError;
	private Integer heapError;
	private String tags;
	private int IC;
	private int AC;
	
	public Notes() {
	}
	public Notes(Integer gcError, Integer tdError, Integer heapError, String tags) {
		this.gcError = gcError;
		this.tdError = tdError;
		this.heapError = heapError;
		this.tags = tags;
	}
	
	/**
	 * Returns true when any of the three counters is above zero. A null counter counts as no
	 * error, so new Notes() gives false.
	 */
	public boolean isAppError() {
		if( gcError != null && gcError > 0 ) {
			return Boolean.TRUE;
		}
		if( tdError != null && tdError > 0 ) {
			return Boolean.TRUE;
		}
		if( heapError != null && heapError > 0 ) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public boolean contains(String token) {

		try {
			// Only tags is lowercased, so the token must already be lowercase to match.
			// Searchable.contains passes it in that form.
			if( (tags != null) && tags.toLowerCase().contains(token) ) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
		}

		return Boolean.FALSE;
	}
	
	public Integer getGcError() {
		return gcError;
	}
	public void setGcError(Integer gcError) {
		this.gcError = gcError;
	}
	public Integer getTdError() {
		return tdError;
	}
	public void setTdError(Integer tdError) {
		this.tdError = tdError;
	}
	public Integer getHeapError() {
		return heapError;
	}
	public void setHeapError(Integer heapError) {
		this.heapError = heapError;
	}
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	public int getIC() {
		return IC;
	}
	public void setIC(int iC) {
		IC = iC;
	}
	public int getAC() {
		return AC;
	}
	public void setAC(int aC) {
		AC = aC;
	}
}
