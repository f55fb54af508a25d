/*
 * Bundles a LinearRegression model with three nullable Boolean verdicts about a leak analysis; it
 * only stores and returns what callers set and computes nothing itself.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.framework.ml.LinearRegression;

public class AcuteMemoryLeakStats {

	private LinearRegression linearRegressionModel;
	/**
	 * These are Boolean wrappers rather than primitives, so each flag can be null, and callers
	 * that unbox one in a condition must check for null first.
	 */
	private Boolean isAcuteMemoryLeak;
	private Boolean isShortDuration;
	private Boolean isLessEvents;
	
	/**
	 * Leaves isLessEvents null, so getIsLessEvents returns null for objects built here unless
	 * setIsLessEvents is called later.
	 */
	public AcuteMemoryLeakStats(LinearRegression linearRegressionModel, Boolean isAcuteMemoryLeak, Boolean isShortDuration) {
		this.linearRegressionModel = linearRegressionModel;
		this.isAcuteMemoryLeak = isAcuteMemoryLeak;
		this.isShortDuration = isShortDuration;
	}

	public AcuteMemoryLeakStats(LinearRegression linearRegressionModel, Boolean isAcuteMemoryLeak, Boolean isShortDuration, Boolean isLessEvents) {
		this.linearRegressionModel = linearRegressionModel;
		this.isAcuteMemoryLeak = isAcuteMemoryLeak;
		this.isShortDuration = isShortDuration;
		this.isLessEvents = isLessEvents;
	}
	
	public LinearRegression getLinearRegressionModel() {
		return linearRegressionModel;
	}

	public void setLinearRegressionModel(LinearRegression linearRegressionModel) {
		this.linearRegressionModel = linearRegressionModel;
	}

	public Boolean isAcuteMemoryLeak() {
		return isAcuteMemoryLeak;
	}

	public void setIsAcuteMemoryLeak(Boolean isAcuteMemoryLeak) {
		this.isAcuteMemoryLeak = isAcuteMemoryLeak;
	}

	public Boolean isShortDuration() {
		return isShortDuration;
	}

	public void setIsShortDuration(Boolean isShortDuration) {
		this.isShortDuration = isShortDuration;
	}

	public Boolean getIsLessEvents() {
		return isLessEvents;
	}

	public void setIsLessEvents(Boolean isLessEvents) {
		this.isLessEvents = isLessEvents;
	}

}
