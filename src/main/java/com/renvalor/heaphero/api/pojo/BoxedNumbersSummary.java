/*
 * Holds the figures behind HeapHeroJSONResponse's boxedNumbersSummary: a total boxed-object count,
 * wasted memory size and percentage as preformatted text, plus a list of Entity rows.
 */
package com.renvalor.heaphero.api.pojo;

import java.util.List;

public class BoxedNumbersSummary {

	/**
	 * Values are stored exactly as set, with no checks; Gson leaves out fields that are still
	 * null.
	 */
	private String totalBoxedObjects;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	private List<Entity> boxedNumbers;

	public String getTotalBoxedObjects() {
		return totalBoxedObjects;
	}

	public void setTotalBoxedObjects(String totalBoxedObjects) {
		this.totalBoxedObjects = totalBoxedObjects;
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

	public List<Entity> getBoxedNumbers() {
		return boxedNumbers;
	}

	public void setBoxedNumbers(List<Entity> boxedNumbers) {
		this.boxedNumbers = boxedNumbers;
	}
}
