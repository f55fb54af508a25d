/*
 * An immutable count of tasks in one state, with value equality so that counts can be compared or
 * kept in hash-based collections.
 */
package com.renvalor.ycrash.entity.top;

/**
 * How many tasks of a snapshot are in one state, e.g. "3 running".
 */
public class TaskTypeCount {

	private TaskType taskType;
	private int count;

	public TaskTypeCount(TaskType taskType, int count) {
		this.taskType = taskType;
		this.count = count;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public int getCount() {
		return count;
	}

	@Override
	public int hashCode() {
		// A null state adds 0 and the count is added last. For example, the same state with counts
		// 3 and 4 gives hashes that differ by exactly one.
		return 31 * (taskType == null ? 0 : taskType.hashCode()) + count;
	}

	/**
	 * Equal when both the state and the count are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TaskTypeCount other = (TaskTypeCount) obj;
		// Compares taskType with ==, so two equal states must be the same instance.
		return taskType == other.taskType && count == other.count;
	}

	@Override
	public String toString() {
		return "[taskType=" + taskType + ", count=" + count + "]";
	}
}
