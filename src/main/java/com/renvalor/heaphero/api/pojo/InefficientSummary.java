/*
 * Groups the inefficiency figures for one kind of holder: total and inefficient counts and wasted
 * memory size and percentage, all as preformatted strings, plus the InefficientEntity rows behind
 * them. HeapHeroJSONResponse keeps three of these, for collections, object arrays and primitive
 * arrays.
 */
package com.renvalor.heaphero.api.pojo;

import java.util.List;

public class InefficientSummary {

	/**
	 * The counts are strings, so any formatting applied before they are set, such as separators,
	 * reaches the output unchanged.
	 */
	private String total;
	private String inefficientCount;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	private List<InefficientEntity> inefficientEntities;

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getInefficientCount() {
		return inefficientCount;
	}

	public void setInefficientCount(String inefficientCount) {
		this.inefficientCount = inefficientCount;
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

	public List<InefficientEntity> getInefficientEntities() {
		return inefficientEntities;
	}

	public void setInefficientEntities(
			List<InefficientEntity> inefficientEntities) {
		this.inefficientEntities = inefficientEntities;
	}
}
