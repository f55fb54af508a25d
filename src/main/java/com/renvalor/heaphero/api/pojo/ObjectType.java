/*
 * Describes one entry in the response's largeObjects list: its name, its share as a percentage,
 * its size as text and a problem note.
 */
package com.renvalor.heaphero.api.pojo;

public class ObjectType {

	private String objectName;
	/**
	 * A float, so it serializes as a JSON number, unlike size, which is a String.
	 */
	private float percentage;
	private String size;
	private String problem;

	public ObjectType(String objectName, float percentage, String size,
			String problem) {
		this.objectName = objectName;
		this.percentage = percentage;
		this.size = size;
		this.problem = problem;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public float getPercentage() {
		return percentage;
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getProblem() {
		return problem;
	}

	public void setProblem(String problem) {
		this.problem = problem;
	}

}
