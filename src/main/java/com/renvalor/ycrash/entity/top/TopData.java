/*
 * Collects the values parsed from one top snapshot: header figures set through setters, and lists
 * of load averages, CPU usage groups, task-state counts and process rows built up one entry at a
 * time by the add methods. Each list stays null until its first add or a setter, so readers must
 * check for null before iterating. The filter methods split the collected TopTask rows by
 * TaskType, and the presence checks let a caller test a value before adding it. Only the OSType is
 * set at construction; the counts default to 0.
 */
package com.renvalor.ycrash.entity.top;

import com.renvalor.common.entity.OSType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Parsed contents of one top snapshot.
 */
public class TopData {
	
	private Calendar timestamp;
	
	private String upTime;
	
	private List<Float> loadAverages;
	
	private int users;
	
	private TotalUsedFree memStats;
	private TotalUsedFree swapStats;
	
	/**
	 * One inner list per addCpuTypesUsage call, kept in call order.
	 */
	private List<List<CPUTypeUsage>> cpuTypesUsages;	
	
	private List<TaskTypeCount> taskTypesCount; 
	private int totalTasks;
	
	private List<TopTask> topTasks;
	
	private OSType topDataType;
	
	private List<TopWinTask> topWinTasks;
	private List<TopWinTask2> topWinTasks2;
	
	// tells the consumer that the tasks section holds thread data
	private boolean isThreads; 
	
	public TopData(OSType type) {
		this.topDataType=type;
		return;
	}
	
	/**
	 * Appends the given group as a single element without copying it, so later changes to the
	 * caller's list show up here.
	 */
	public void addCpuTypesUsage(List<CPUTypeUsage> cpuTypeStats) {
		if(cpuTypesUsages == null) {
			cpuTypesUsages = new ArrayList<List<CPUTypeUsage>>();
		}
		cpuTypesUsages.add(cpuTypeStats);
	}
		
	/**
	 * Returns null, not an empty list, when taskType is null or no task was ever added; otherwise
	 * returns a new list of the matching tasks in insertion order, possibly empty.
	 */
	public List<TopTask> filterTasks(TaskType taskType){
		if(taskType == null) {
			return null;
		}
		if(topTasks == null) {
			return null;
		}
		int counter=0;		
		List<TopTask> resultSet = new ArrayList<TopTask>();
		for (TopTask topTask : topTasks) {
			if(taskType.equals(topTask.getTaskType())) {
				resultSet.add(topTask);
			}
		}
		return resultSet;
	}
	
	public List<TopTask> filterOtherTasks(TaskType taskType){
		if(taskType == null) {
			return null;
		}
		if(topTasks == null) {
			return null;
		}
		List<TopTask> resultSet = new ArrayList<TopTask>();
		for (TopTask topTask : topTasks) {
			// Tasks whose own TaskType is null never equal the filter, so they land in this
			// complement set.
			if(!taskType.equals(topTask.getTaskType())) {
				resultSet.add(topTask);
			}
		}
		return resultSet;
	}
	
	/**
	 * Null rows are dropped silently, so this path never puts null entries into the list.
	 */
	public void addTopTask(TopTask topTask) {
		if(topTask == null) {
			return;
		}
		if(this.topTasks == null) {
			topTasks=new ArrayList<TopTask>();
		}
		this.topTasks.add(topTask);
	}
	
	public void addTopWinTask(TopWinTask topWinTask) {
		if(topWinTask == null) {
			return;
		}
		if(this.topWinTasks == null) {
			this.topWinTasks=new ArrayList<TopWinTask>();
		}
		this.topWinTasks.add(topWinTask);
	}
	
	public void addTopWinTask2(TopWinTask2 topWinTask) {
		if(topWinTask == null) {
			return;
		}
		if(this.topWinTasks2 == null) {
			this.topWinTasks2 = new ArrayList<TopWinTask2>();
		}
		this.topWinTasks2.add(topWinTask);
	}
	
	public void addLoadAverage(Float loadAverage) {
		if(loadAverages == null) {
			loadAverages = new ArrayList<Float>();
		}		
		loadAverages.add(loadAverage);
	}
	
	public void addTaskTypeCount(TaskTypeCount ttCount) {
		if(taskTypesCount == null) {
			taskTypesCount = new ArrayList<TaskTypeCount>();
		}		
		taskTypesCount.add(ttCount);
	}
	
	/**
	 * Membership relies on TaskTypeCount.equals; the result is false while the list is still null.
	 */
	public boolean isTaskTypeCountPresent(TaskTypeCount inputTaskTypeCount) {
		if(taskTypesCount == null) {
			return Boolean.FALSE;
		}
		for (TaskTypeCount taskTypeCount : taskTypesCount) {
			if(taskTypeCount.equals(inputTaskTypeCount)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Float.equals compares bit patterns, so 0.5f matches 0.5f but 0.0f does not match -0.0f;
	 * currentAverage must be non-null once the list exists, since it is the receiver of equals.
	 */
	public boolean isLoadAveragePresent(Float currentAverage) {
		if(loadAverages == null) {
			return Boolean.FALSE;
		}
		for (Float loadAverage : loadAverages) {
			if(currentAverage.equals(loadAverage)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * @return String Format HH:mm:ss
	 */
	public String getTimestampString() {
		if(timestamp == null) {
			return "";
		}
		// Formats in the JVM's default time zone, not the Calendar's own zone: a Calendar at
		// 14:05:09 in the default zone yields "14:05:09", and any failure yields the same empty
		// string as a null timestamp.
		try {
			Date date=timestamp.getTime();
			SimpleDateFormat dateFormat=new SimpleDateFormat("HH:mm:ss");
			return dateFormat.format(date);
		}catch(Exception exp) {
			return "";
		}
	}	
	
	public Calendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	public int getUsers() {
		return users;
	}

	public void setUsers(int users) {
		this.users = users;
	}
	
	public List<Float> getLoadAverages() {
		return loadAverages;
	}

	/**
	 * Stores the given list itself, so later addLoadAverage calls append into it; passing null
	 * restarts lazy creation.
	 */
	public void setLoadAverages(List<Float> loadAverage) {
		this.loadAverages = loadAverage;
	}

	public List<List<CPUTypeUsage>> getCpuTypesUsages() {
		return cpuTypesUsages;
	}

	public void setCpuTypesUsages(List<List<CPUTypeUsage>> cpuusage) {
		this.cpuTypesUsages = cpuusage;
	}

	public List<TopTask> getTopTasks() {
		return topTasks;
	}

	public void setTopTasks(List<TopTask> tasks) {
		this.topTasks = tasks;
	}

	public TotalUsedFree getMemStats() {
		return memStats;
	}

	public void setMemStats(TotalUsedFree memStats) {
		this.memStats = memStats;
	}

	public TotalUsedFree getSwapStats() {
		return swapStats;
	}

	public void setSwapStats(TotalUsedFree swapStats) {
		this.swapStats = swapStats;
	}
	
	public int getTotalTasks() {
		return totalTasks;
	}

	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}

	public List<TaskTypeCount> getTaskTypesCount() {
		return taskTypesCount;
	}

	public void setTaskTypesCount(List<TaskTypeCount> taskTypeStats) {
		this.taskTypesCount = taskTypeStats;
	}
	
	public boolean isThreads() {
		return isThreads;
	}

	public void setThreads(boolean isThreads) {
		this.isThreads = isThreads;
	}

	public OSType getTopDataType() {
		return topDataType;
	}

	public void setTopDataType(OSType topDataType) {
		this.topDataType = topDataType;
	}

	public List<TopWinTask> getTopWinTasks() {
		return topWinTasks;
	}

	public void setTopWinTasks(List<TopWinTask> topWinTasks) {
		this.topWinTasks = topWinTasks;
	}

	public List<TopWinTask2> getTopWinTasks2() {
		return topWinTasks2;
	}

	public void setTopWinTasks2(List<TopWinTask2> topWinTasks2) {
		this.topWinTasks2 = topWinTasks2;
	}
	
	
}
