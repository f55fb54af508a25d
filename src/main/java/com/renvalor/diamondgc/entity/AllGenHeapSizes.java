/*
 * Groups five EventHeapSize values into one mutable holder: one for each heap region named by its
 * field, plus an overall figure.
 */
package com.renvalor.diamondgc.entity;

public class AllGenHeapSizes 
{
	/**
	 * Every field starts null and is filled only through its setter, so a reader must null-check
	 * any region that no caller has set.
	 */
	private EventHeapSize youngGenSize;
	private EventHeapSize oldGenSize;
	private EventHeapSize permGenSize;
	private EventHeapSize metaSpaceSize;
	private EventHeapSize overallSize;
	
	
	public EventHeapSize getYoungGenSize() {
		return youngGenSize;
	}
	public void setYoungGenSize(EventHeapSize youngGenSize) {
		this.youngGenSize = youngGenSize;
	}
	public EventHeapSize getOldGenSize() {
		return oldGenSize;
	}
	public void setOldGenSize(EventHeapSize oldGenSize) {
		this.oldGenSize = oldGenSize;
	}
	public EventHeapSize getPermGenSize() {
		return permGenSize;
	}
	public void setPermGenSize(EventHeapSize permGenSize) {
		this.permGenSize = permGenSize;
	}
	public EventHeapSize getMetaSpaceSize() {
		return metaSpaceSize;
	}
	public void setMetaSpaceSize(EventHeapSize metaSpaceSize) {
		this.metaSpaceSize = metaSpaceSize;
	}
	public EventHeapSize getOverallSize() {
		return overallSize;
	}
	public void setOverallSize(EventHeapSize overallSize) {
		this.overallSize = overallSize;
	}
}
