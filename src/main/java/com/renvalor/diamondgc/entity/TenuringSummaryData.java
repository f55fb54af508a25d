/*
 * Holds a survivor size, a max threshold and two Integer-keyed maps, one of CumulativeAgeData and
 * one of new-threshold values. The constructor creates both maps empty, so the getters return
 * non-null maps until a setter replaces one. The setters store the given map itself.
 */
package com.renvalor.diamondgc.entity;

import java.util.HashMap;
import java.util.Map;

public class TenuringSummaryData {

	private Float survivorSize;
	private Integer maxThreshold;
	private Map<Integer, CumulativeAgeData> cumulativeAgeDatas;
	
	/**
	 * Package-private, unlike the other fields, so same-package code can change it without the
	 * setter.
	 */
	Map<Integer, Integer> newThresholds;
	
	public TenuringSummaryData(){
		this.cumulativeAgeDatas = new HashMap<Integer, CumulativeAgeData>();
		this.newThresholds = new HashMap<Integer, Integer>();
	}
	
	public Float getSurvivorSize() {
		return survivorSize;
	}
	public void setSurvivorSize(Float survivorSize) {
		this.survivorSize = survivorSize;
	}
	public Integer getMaxThreshold() {
		return maxThreshold;
	}
	public void setMaxThreshold(Integer maxThreshold) {
		this.maxThreshold = maxThreshold;
	}
	public Map<Integer, Integer> getNewThresholds() {
		return newThresholds;
	}
	public void setNewThresholds(Map<Integer, Integer> newThresholds) {
		this.newThresholds = newThresholds;
	}

	public Map<Integer, CumulativeAgeData> getCumulativeAgeDatas() {
		return cumulativeAgeDatas;
	}
	public void setCumulativeAgeDatas(
			Map<Integer, CumulativeAgeData> ageDatas) {
		this.cumulativeAgeDatas = ageDatas;
	}

}
