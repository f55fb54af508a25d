package com.renvalor.heaphero.api.pojo;

/**
 * Both values are kept as strings exactly as set. Nothing here parses or validates them.
 */
public class ObjectsWaitingFinalization {

	private String percentage;
	private String size;

	/**
	 * @return the percentage
	 */
	public String getPercentage() {
		return percentage;
	}

	/**
	 * @param percentage
	 *            the percentage to set
	 */
	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	/**
	 * @return the size
	 */
	public String getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(String size) {
		this.size = size;
	}

}
