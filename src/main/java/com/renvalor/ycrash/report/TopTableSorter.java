/*
 * Orders rows of the top task table by CPU, memory, process id, CPU time or user, each ascending
 * or descending, as set by the Order given to the constructor. sort builds one comparator, sorts
 * the given list in place and returns that same list.
 */
package com.renvalor.ycrash.report;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopTableSorter implements Comparator<TaskTableRow>{

	
	private Order sortOrder;
	private static final Logger s_logger = LogManager.getLogger(TopTableSorter.class);
	
	public TopTableSorter(Order sortOrder){
		this.sortOrder = sortOrder;
	}
	
	public static List<TaskTableRow> sort(Order orderType, List<TaskTableRow> taskTableRows){
		Comparator<TaskTableRow> comparator = new TopTableSorter(orderType);
		taskTableRows.sort(comparator);
		return taskTableRows;
	}
	
	@Override
	public int compare(TaskTableRow row1, TaskTableRow row2) {
		try{
			switch(sortOrder){			
			case CPU_ASCENDING:
				// Numeric orders compare values directly and return 0 on ties. Under
				// CPU_DESCENDING, row1 at 5 and row2 at 9 gives 1, which places the higher-CPU row
				// first.
				return (row2.getCpu() == row1.getCpu() ? 0 : ((row2.getCpu() < row1.getCpu() ? 1 : -1)));
				
			case CPU_DESCENDING:
				return (row2.getCpu() == row1.getCpu() ? 0 : ((row2.getCpu() > row1.getCpu() ? 1 : -1)));
				
			case MEM_ASCENDING:
				return (row2.getMemory() == row1.getMemory() ? 0 : ((row2.getMemory() < row1.getMemory() ? 1 : -1)));
				
			case MEM_DESCENDING:
				return (row2.getMemory() == row1.getMemory() ? 0 : ((row2.getMemory() > row1.getMemory() ? 1 : -1)));
				
			case PROCESS_ASCENDING:
				return (row2.getProcessId() == row1.getProcessId() ? 0 : ((row2.getProcessId() < row1.getProcessId() ? 1 : -1)));
				
			case PROCESS_DESCENDING:
				return (row2.getProcessId() == row1.getProcessId() ? 0 : ((row2.getProcessId() > row1.getProcessId() ? 1 : -1)));
				
			case CPU_TIME_ASCENDING:
				return (row2.getDurationInms() == row1.getDurationInms() ? 0 : ((row2.getDurationInms() < row1.getDurationInms() ? 1 : -1)));
			case CPU_TIME_DESCENDING:
				return (row2.getDurationInms() == row1.getDurationInms() ? 0 : ((row2.getDurationInms() > row1.getDurationInms() ? 1 : -1)));
				
			case USER_ASCENDING:
				// User orders use the user values' compareTo; a null user throws and the pair
				// counts as equal.
				return ((row1.getUser().compareTo(row2.getUser())));
				
			case USER_DESCENDING:
				return ((row2.getUser().compareTo(row1.getUser())));

				
			default: return 0;
		}
		}catch(Exception e){
			// A failed comparison is logged and reported as a tie, so sorting goes on with those
			// rows treated as equal.
			s_logger.error("Failed to compare: "+ExceptionUtil.getDetails(e));
		}
		return 0;
	}

	public enum Order {
		MEM_ASCENDING,
		MEM_DESCENDING,
		CPU_ASCENDING,
		CPU_DESCENDING,
		PROCESS_ASCENDING,
		PROCESS_DESCENDING,
		CPU_TIME_ASCENDING,
		CPU_TIME_DESCENDING,
		USER_ASCENDING,
		USER_DESCENDING;
		
		
	}
		
	
	

}
