/*
 * Describes one class's object-header cost: the class name, percentage and total header size as
 * preformatted text, the average object size as a number, and the instance count as text.
 */
package com.renvalor.heaphero.api.pojo;

public class ObjectHeader {

	/**
	 * Arguments come in the order className, percentage, totalHeaderSize, avgObjSize, count; none
	 * of the four String arguments is checked, so swapping two of them still compiles.
	 */
	public ObjectHeader(String className, String percentage,
			String totalHeaderSize, long avgObjSize, String count) {
		this.className = className;
		this.percentage = percentage;
		this.totalHeaderSize = totalHeaderSize;
		this.avgObjSize = avgObjSize;
		this.count = count;
	}

	private String className;
	private String percentage;
	private String totalHeaderSize;
	/**
	 * The only numeric field, so serializers write it as a number while every other field is a
	 * string.
	 */
	private long avgObjSize;
	private String count;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getPercentage() {
		return percentage;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	public String getTotalHeaderSize() {
		return totalHeaderSize;
	}

	public void setTotalHeaderSize(String totalHeaderSize) {
		this.totalHeaderSize = totalHeaderSize;
	}

	public long getAvgObjSize() {
		return avgObjSize;
	}

	public void setAvgObjSize(long avgObjSize) {
		this.avgObjSize = avgObjSize;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

}
