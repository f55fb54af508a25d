/*
 * Thread count and joined thread names, tagged with one thread group's name.
 */
package com.renvalor.fastthread.api.pojo;

public class ThreadGroup extends Threads {

	private String group;
	
	public String getGroup() {
		return group;
	}
	public void setGroup(String threadGroupName) {
		this.group = threadGroupName;
	}
}
