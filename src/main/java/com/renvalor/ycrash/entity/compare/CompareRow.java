/*
 * One row of a comparison table: a criteria label paired with its CompareData. The no-argument
 * constructor leaves both fields null for callers that fill them through setters.
 */
package com.renvalor.ycrash.entity.compare;

public class CompareRow {
	private String criteria;
	private CompareData data;
	
	public CompareRow() {
		
	}
	public CompareRow(String criteria, CompareData data) {
		this.criteria = criteria;
		this.data = data;
	}

	public String getCriteria() {
		return criteria;
	}
	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
	public CompareData getData() {
		return data;
	}
	public void setData(CompareData data) {
		this.data = data;
	}
	

}
