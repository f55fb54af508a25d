/*
 * Describes one inefficient entry as three strings, which the constructor sets together and
 * setters can change later.
 */
package com.renvalor.heaphero.api.pojo;

public class InefficientEntity {

	/**
	 * The problem argument is stored as description, so serializers publish it under description,
	 * not problem.
	 */
	public InefficientEntity(String problem, String wastedMemorySize,
			String wastedMemoryPercentage) {
		this.description = problem;
		this.wastedMemorySize = wastedMemorySize;
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	private String description;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getWastedMemorySize() {
		return wastedMemorySize;
	}

	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}

	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}
}
