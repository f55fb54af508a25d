/*
 * Gathers the results of one GC analysis in a mutable holder that callers fill through setters.
 * The two recommendation lists start as empty ArrayLists and grow through the add methods, which
 * ignore null or empty input. Every other field stays null, or false for isMemoryLeak, until it is
 * set. shedFat clears the event list inside the held GCLog and leaves every other result in place.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.solution.DiamondSolutionProvider;

import java.util.ArrayList;
import java.util.List;

public class GCAnalysisResult {
	public GCAnalysisResult() {
	}
	private GCLog gcLog;
	/**
	 * Sets the log's event list to null. Any exception is swallowed, including the
	 * NullPointerException raised when no GCLog has been set, so this call never fails.
	 */
	public void shedFat() {
		try{
			this.gcLog.setGcEvents(null);
		}catch(Exception e){
			
		}
	}
	/**
	 * Appends rather than replaces, and null or empty input is a no-op. The current list must be
	 * non-null and modifiable. That holds for the initial ArrayList, but not necessarily after
	 * setGCCauseRecommendations has replaced it.
	 */
	public void addGCCauseRecommendations(List<Recommendation> newRecommendations) {
		if(newRecommendations == null || newRecommendations.size() == 0){
			return;
		}
		
		gcCauseRecommendations.addAll(newRecommendations);
	}
	/**
	 * Same rule as above, for the list that setJvmHeapSizeRecommendations can replace.
	 */
	public void addJVMHeapSizeRecommendations(List<Recommendation> newRecommendations) {
		
		if(newRecommendations == null || newRecommendations.size() == 0){
			return;
		}
		jvmHeapSizeRecommendations.addAll(newRecommendations);
	}
	private ConsecutiveFullGCStats consecutiveFullGCStats;
	private AcuteMemoryLeakStats amlStats;
	/**
	 * Boxed, so it reads null until set, unlike the primitive isMemoryLeak, which reads false.
	 */
	private Boolean isFrequentFullGC;
	private JVMHeapStats jvmHeapSize;
	private List<DiamondSolutionProvider.Solution> frequentFullGCSolution;
	private String orignalFileName;
	private String archivedfilePath;
	private boolean isMemoryLeak;
	private List<GCEvent> realTimeHigherThanUserAndSystem;
	private List<GCEvent> sysTimeHigherThanUser;
	private List<GCCauseDisplayData> gcCauseStats;
	/**
	 * Initialised eagerly so the add methods can append without creating the list first.
	 */
	private List<Recommendation> gcCauseRecommendations = new ArrayList<Recommendation>();
	private List<Recommendation> jvmHeapSizeRecommendations = new ArrayList<Recommendation>();
	
	public List<DiamondSolutionProvider.Solution> getFrequentFullGCSolution() {
		return frequentFullGCSolution;
	}
	public void setFrequentFullGCSolution(List<DiamondSolutionProvider.Solution> frequentFullGCSolution) {
		this.frequentFullGCSolution = frequentFullGCSolution;
	}
	public GCLog getGcLog() {
		return gcLog;
	}
	public void setGcLog(GCLog gcLog) {
		this.gcLog = gcLog;
	}
	public JVMHeapStats getJVMHeapStats() {
		return jvmHeapSize;
	}
	public void setJVMHeapStats(JVMHeapStats jvmHeapSize) {
		this.jvmHeapSize = jvmHeapSize;
	}
	public ConsecutiveFullGCStats getConsecutiveFullGCStats() {
		return consecutiveFullGCStats;
	}
	public void setConsecutiveFullGCStats(
			ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}

	public Boolean getIsFrequentFullGC() {
		return isFrequentFullGC;
	}
	public void setIsFrequentFullGC(Boolean isFrequentFullGC) {
		this.isFrequentFullGC = isFrequentFullGC;
	}
	public String getOrignalFileName() {
		return orignalFileName;
	}
	/**
	 * Writes orignalFileName; the matching getter is getOrignalFileName, spelled like the field.
	 */
	public void setOriginalFileName(String orignalFileName) {
		this.orignalFileName = orignalFileName;
	}
	public String getArchivedfilePath() {
		return archivedfilePath;
	}
	public void setArchivedfilePath(String archivedfilePath) {
		this.archivedfilePath = archivedfilePath;
	}
	public boolean isMemoryLeak() {
		return isMemoryLeak;
	}
	/**
	 * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
	 */
	public void setIsMemoryLeak(Boolean analyze) {
		this.isMemoryLeak = analyze;
	}
	public List<GCEvent> getRealTimeHigherThanUserAndSystem() {
		return realTimeHigherThanUserAndSystem;
	}
	public void setRealTimeHigherThanUserAndSystem(
			List<GCEvent> realTimeHigherThanUserAndSystem) {
		this.realTimeHigherThanUserAndSystem = realTimeHigherThanUserAndSystem;
	}
	public List<GCEvent> getSysTimeHigherThanUser() {
		return sysTimeHigherThanUser;
	}
	public void setSysTimeHigherThanUser(List<GCEvent> sysTimeHigherThanUser) {
		this.sysTimeHigherThanUser = sysTimeHigherThanUser;
	}
	public List<GCCauseDisplayData> getGcCauseStats() {
		return gcCauseStats;
	}
	public void setGcCauseStats(List<GCCauseDisplayData> gcCauseStats) {
		this.gcCauseStats = gcCauseStats;
	}
	
	/**
	 * Returns the live list, so changes made by the caller show up in this result.
	 */
	public List<Recommendation> getGCCauseRecommendations() {
		return gcCauseRecommendations;
	}
	public void setGCCauseRecommendations(List<Recommendation> recommendations) {
		this.gcCauseRecommendations = recommendations;
	}
	public List<Recommendation> getJvmHeapSizeRecommendations() {
		return jvmHeapSizeRecommendations;
	}
	public void setJvmHeapSizeRecommendations(
			List<Recommendation> jvmHeapSizeRecommendations) {
		this.jvmHeapSizeRecommendations = jvmHeapSizeRecommendations;
	}
	public AcuteMemoryLeakStats getAmlStats() {
		return amlStats;
	}
	public void setAmlStats(AcuteMemoryLeakStats amlStats) {
		this.amlStats = amlStats;
	}

}
