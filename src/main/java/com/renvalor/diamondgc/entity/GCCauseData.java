/*
 * Accumulates statistics for one GC cause: an event count, total and maximum event time, and a
 * window of the last five timestamps used to reject repeats. computeAvgTime divides the total by
 * the count.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

public class GCCauseData {
	private GCCauseType gcCauseType;
	private List<GCEventCalendar> timeStamps = new ArrayList<GCEventCalendar>();
	public GCCauseData(){
		
	}
	public GCCauseData(Long count){
		this.count = count;
	}
	/**
	 * A null timestamp is always accepted, and one already in the window is rejected. Otherwise it
	 * is added, and the oldest is dropped once six are held. For example, after t1..t6 the window
	 * holds t2..t6, and t1 would be accepted again.
	 */
	public  boolean canAddThisEvent(GCEventCalendar eventTimeStamp){
		
		if(eventTimeStamp == null){
			return true;
		}
		
		if(timeStamps.contains(eventTimeStamp)){
			return false;	
		}
		
		timeStamps.add(eventTimeStamp);
		
		if(timeStamps.size() > 5){
			timeStamps.remove(0);
		}
		
		return true;
	}
	private Long count = new Long(0);
	private float totalTime;
	private float maxTime;
	
	public void addEventTime(Float eventTime){
		if(eventTime == null){
			return;
		}
		
		
		this.totalTime += eventTime;
		
		if(this.maxTime < eventTime){
			this.maxTime = eventTime;
		}
	}
	/**
	 * Returns 0 when either the count or the total is zero, which avoids dividing by zero; a total
	 * of 12.5 over a count of 5 gives 2.5.
	 */
	public float computeAvgTime(){
			
		
		if(this.count != 0 && this.totalTime !=0)
		return this.totalTime / this.count;
		return 0;
	}
	public void incrementCount(){
		this.count = this.count +1;
			
	}
	
	public GCCauseType getGcCauseType() {
		return gcCauseType;
	}
	public void setGcCauseType(GCCauseType gcCauseType) {
		this.gcCauseType = gcCauseType;
	}
	public Long getCount() {
		return count;
	}
	public void setCount(Long count) {
		this.count = count;
	}
	public float getTotalTime() {
		return totalTime;
	}
	public void setTotalTime(float totalTime) {
		this.totalTime = totalTime;
	}
	public float getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(float maxTime) {
		this.maxTime = maxTime;
	}
	
	public List<GCEventCalendar> getTimeStamps() {
		return timeStamps;
	}
	public void setTimeStamps(List<GCEventCalendar> timeStamp) {
		this.timeStamps = timeStamp;
	}
	
	
	
}
