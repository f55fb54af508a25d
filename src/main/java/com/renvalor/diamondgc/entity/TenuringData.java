/*
 * Collects AgeData entries for one tenuring record alongside a desired survivor size and two
 * thresholds. Entries are appended in call order through addAgeData, which creates the list on
 * first use, and getMaxTotalSizeInKb reads the last one added.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

public class TenuringData {

	private Float desiredSurvivorSizeInKb;
	private Integer newThreshold;
	private Integer maxThreshold;

	private List<AgeData> ageDatas;

	/**
	 * Returns null if no list was ever added or set. An empty list gives 0 because get(-1) throws
	 * and is caught. Otherwise it returns the last entry's total, not the largest one found by
	 * comparison.
	 */
	public Float getMaxTotalSizeInKb(){
		if(ageDatas==null){
			return null;
		}
		try {
			return ageDatas.get(ageDatas.size()-1).getTotalSizeInKb();
		
		} catch (Exception e) {
			return 0F;
		}
	}

	public void addAgeData(AgeData ageData) {
		if(this.ageDatas==null){
			this.ageDatas=new ArrayList<AgeData>();
		}
		this.ageDatas.add(ageData);
	}

	public Float getDesiredSurvivorSizeInKb() {
		return desiredSurvivorSizeInKb;
	}

	public void setDesiredSurvivorSizeInKb(Float desiredSurvivorSize) {
		this.desiredSurvivorSizeInKb = desiredSurvivorSize;
	}

	public Integer getNewThreshold() {
		return newThreshold;
	}

	public void setNewThreshold(Integer newThreshold) {
		this.newThreshold = newThreshold;
	}

	public Integer getMaxThreshold() {
		return maxThreshold;
	}

	public void setMaxThreshold(Integer maxThreshold) {
		this.maxThreshold = maxThreshold;
	}

	public List<AgeData> getAgeDatas() {
		return ageDatas;
	}

	public void setAgeDatas(List<AgeData> ageDatas) {
		this.ageDatas = ageDatas;
	}

}
