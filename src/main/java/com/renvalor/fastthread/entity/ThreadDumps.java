/*
 * Wraps the list of thread dumps from one analysis together with a list of TopData entries. The
 * add methods create the dump list on first use, so size reports 0 until something is added. get
 * and remove need that list to exist.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.ycrash.entity.top.TopData;

import java.util.ArrayList;
import java.util.List;

public class ThreadDumps {
	private List<ThreadDump> threadDumps;
	private List<TopData> topDatas;

	public List<TopData> getTopDatas() {
		return topDatas;
	}

	public void setTopDatas(List<TopData> topDatas) {
		this.topDatas = topDatas;
	}
	
	/**
	 * newTopDatas must not be null, because it goes straight to addAll.
	 */
	public void addTopDatas(List<TopData> newTopDatas) {
		if(topDatas == null) {
			topDatas = new ArrayList<TopData>();
		}
			
		topDatas.addAll(newTopDatas);
	}
	
	public void add(ThreadDump threadDump) {
		if(threadDumps == null) {
			this.threadDumps = new ArrayList<ThreadDump>();
		}
		
		threadDumps.add(threadDump);
	}
	
	/**
	 * Copies the other container's dumps into this one. The other container must already hold a
	 * list.
	 */
	public void add(ThreadDumps newThreadDumps) {
		if(threadDumps == null) {
			this.threadDumps = new ArrayList<ThreadDump>();
		}
		
		threadDumps.addAll(newThreadDumps.getThreadDumps());
	}
	
	public void addAll(List<ThreadDump> newThreadDumps) {
		if(threadDumps == null) {
			this.threadDumps = new ArrayList<ThreadDump>();
		}
		
		threadDumps.addAll(newThreadDumps);
	}
	
	public int size() {
		if(threadDumps == null)  {
			return 0;
		}
		
		return threadDumps.size();
	}
	
	public ThreadDump remove(int index) {
		return threadDumps.remove(index);
	}
	
	public ThreadDump get(int index) {
		return threadDumps.get(index);
	}
	
	public List<ThreadDump> getThreadDumps() {
		return threadDumps;
	}

	public void setThreadDumps(List<ThreadDump> threadDumps) {
		this.threadDumps = threadDumps;
	}
}
