/*
 * Copies CPU and memory figures from analysed top output onto the threads of each dump, matching a
 * top row's process id to a thread's native id. doAnalyze ignores its argument and walks the dump
 * list given to the constructor. For each dump it looks for the top sample taken within 5 seconds
 * of the dump's time of day and uses that sample's values for each row. If there is no such
 * sample, it uses the row's overall CPU and memory. The whole CPU and memory series are also set
 * on every matched thread.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.Calendar;
import java.util.List;

public class CPUMemoryDecorator extends BaseFastThreadAnalyzer
{
	private List<ThreadDump> threadDumps;
	private TopAnalysisResult topHAnalysisResult;
	
	public CPUMemoryDecorator(List<ThreadDump> threadDumps, TopAnalysisResult topHAnalysisResult) {
		this.threadDumps = threadDumps;
		this.topHAnalysisResult = topHAnalysisResult;
	}

	@Override
	public Boolean doAnalyze(ThreadDump none) {
		if(threadDumps == null){
			return Boolean.FALSE;
		}
		
		if(topHAnalysisResult == null || topHAnalysisResult.getTable() == null ){
			return Boolean.FALSE;
		}
		
		for(int counter = 0; (counter < threadDumps.size()); counter++){
			ThreadDump  threadDump = threadDumps.get(counter);
			// Dumps that are null or have no threads are skipped, not treated as errors.
			if(threadDump == null || threadDump.getThreads() == null || threadDump.getThreads().size() == 0 ){
				continue;
			}
			
			//Find the top data closest to over that time now
			int topDataIndex = getClosestTopData(threadDump.getTimestamp(), topHAnalysisResult);
			for(TaskTableRow taskTableRow : topHAnalysisResult.getTable().values()){
				long pid = taskTableRow.getProcessId();
				// Rows whose id matches no thread in this dump are ignored.
				FThread fThread = threadDump.selectByNativeIdDecimal(pid );
				if(fThread == null){
					continue;
				}
				
				// The flag is set only if at least one row matched a thread of this dump.
				threadDump.setTopStatsPresent(Boolean.TRUE);
				if(topDataIndex != -1){ // Found a match
					// getSpecificCPU and getSpecificMem return null on any failure, so these
					// averages may be set to null.
					fThread.setAvgCPU(getSpecificCPU(taskTableRow,topDataIndex));
					fThread.setAvgMemory(getSpecificMem(taskTableRow, topDataIndex));
				}else{ // Can't get close data so simply associate average CPU & MEM
					fThread.setAvgCPU(taskTableRow.getCpu());
					fThread.setAvgMemory(taskTableRow.getMemory());
				}
				
				fThread.setCpuStats(taskTableRow.getCpuStats());
				fThread.setMemoryStats(taskTableRow.getMemoryStats());
			}	
		}
		
		return Boolean.TRUE;
	}
	
	/**
	 * Returns the index of the top sample closest to the dump's time of day. It returns -1 if the
	 * dump has no timestamp, there are no samples, the best gap exceeds 5 seconds, or anything
	 * throws. Example: a dump at 10:00:07 with samples at 10:00:00 and 10:00:05 gives gaps of 7
	 * and 2, so index 1. On a tie the strict less-than keeps the earlier sample.
	 */
	public static int getClosestTopData(Calendar tdTimestamp, TopAnalysisResult topHAnalysisResult) {
		try{
			if(tdTimestamp == null){
				return -1;
			}
			
			if(topHAnalysisResult.getTopDataTimestamps() == null || topHAnalysisResult.getTopDataTimestamps().size() == 0){
				return -1;
			}
			
			s_logger.info("Thread Dump Timestamp: " + DataFormatter.prettyDateTimeZone(tdTimestamp));
			int topDataIndex = 0;
			long diffInSeconds = -1;
			long bestInSeconds = Long.MAX_VALUE;
			int counter = -1;
			for(Calendar topTimestamp : topHAnalysisResult.getTopDataTimestamps()){
				++counter;
				s_logger.info("Top Timestamp " + counter + ": " + DataFormatter.prettyDateTimeZone(topTimestamp));

				// Only hour, minute and second count, so the date is ignored. 23:59:59 against
				// 00:00:01 comes out 86398 seconds apart.
				diffInSeconds = Math.abs(getHHMMSSInSeconds(tdTimestamp) - getHHMMSSInSeconds(topTimestamp));// abs because tdTime could be greater than topTimestamp or vice versa
				if(diffInSeconds < bestInSeconds){
					topDataIndex = counter;
					bestInSeconds = diffInSeconds;
				}
			}
			
			if(bestInSeconds > 5){ // Couldn't find a closer top time
				return -1;
			}
			s_logger.info("Top Timestamp selected " +topDataIndex);
			return topDataIndex;
		}catch(Exception e){
			s_logger.error("Failed to getClosestTopData: " + ExceptionUtil.getDetails(e));
			return -1;
		}
	}
	
	/**
	 * Seconds since midnight, for example 01:02:03 gives 3723.
	 */
	private static long getHHMMSSInSeconds(Calendar timestamp) {
		try{
			int hours = timestamp.get(Calendar.HOUR_OF_DAY);
			int minutes = timestamp.get(Calendar.MINUTE);
			int seconds = timestamp.get(Calendar.SECOND);
			return (hours * 60 * 60) + (minutes * 60) + seconds;
		}catch(Exception e)
		{
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Returns null if the row has no series, the index is out of range or the data is not a Float.
	 */
	private Float getSpecificCPU(TaskTableRow taskTableRow, int threadDumpId) {
		try{
			return (Float)taskTableRow.getCpuStats().get(threadDumpId).getData();
		}catch(Exception e){
			return null;
		}
	}
	
	private Float getSpecificMem(TaskTableRow taskTableRow, int threadDumpId) {
		try{
			return (Float)taskTableRow.getMemoryStats().get(threadDumpId).getData();
		}catch(Exception e){
			return null;
		}
	}

}
