/*
 * Groups duplicate figures as preformatted strings (total and unique counts, wasted memory size
 * and percentage) along with Entity rows. HeapHeroJSONResponse holds three of these, for strings,
 * objects and primitive arrays.
 */
package com.renvalor.heaphero.api.pojo;

import java.util.List;

public class DuplicatesSummary {

	/**
	 * The counts are strings, so they reach the output exactly as set and are never computed or
	 * compared here.
	 */
	private String totalCount;
	private String uniqueCount;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	private List<Entity> duplicates;

	public String getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public String getUniqueCount() {
		return uniqueCount;
	}

	public void setUniqueCount(String uniqueCount) {
		this.uniqueCount = uniqueCount;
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

	public List<Entity> getDuplicates() {
		return duplicates;
	}

	public void setDuplicates(List<Entity> duplicates) {
		this.duplicates = duplicates;
	}
}
