/*
 * Formats the resource-report data held on a YCrashResult for charts. vmstat and top series become
 * text blocks of {x:..., y: ...} entries, one per line with a trailing comma. Helper methods
 * choose the x-axis date format and the memory y-axis unit. memoryYaxisFormat picks a
 * BytesFormatter unit that buildTopTotalMemJSON and buildTopUsedMemJSON convert each byte value
 * into, and memYAxisLabel renders that same unit for the axis title. Each builder catches its own
 * exceptions and returns an empty string instead of partial output.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.heaphero.matpower.invoke.MatInvoker;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourcesHTMLReporter {

	private static final Logger s_logger  = LogManager.getLogger(MatInvoker.class);
	/**
	 * Only vmstat output decides availability; a null ycResult throws inside the try and gives
	 * false.
	 */
	public static boolean isResourceReportAvailable(YCrashResult ycResult){
		
		try{
			if(ycResult.getVmStatResult() != null){
				
				return Boolean.TRUE;
			}
		}catch(Exception e){
			s_logger.error("Failed to compute whether resource report is available or not: "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	
	/**
	 * Times are shown as hh_mm_ss only when timestamps exist; otherwise, or on any error, axis
	 * values are hidden.
	 */
	public static String VMStatXaxisFormat(VMStatAnalysisResult aResult){
		
		
		try{
			if(aResult == null || aResult.getTimestamps() == null)
				return DateFormat.HIDE_VALUES.getCanvasJSFormat();		
			
			return 	DateFormat.hh_mm_ss.getCanvasJSFormat();
			
		}catch(Exception e){
			return DateFormat.HIDE_VALUES.getCanvasJSFormat();
		}
	}
	
	public static String memoryXaxisFormat(YCrashResult aResult){
		try{
			if(aResult == null || aResult.getTopResult() == null || aResult.getTopResult().getUsedMemoryStats() == null)
				return DateFormat.HIDE_VALUES.getCanvasJSFormat();		
			
			return 	DateFormat.hh_mm_ss.getCanvasJSFormat();
			
		}catch(Exception e){
			return DateFormat.HIDE_VALUES.getCanvasJSFormat();
		}
	}
	
	
	public static BytesFormatter.Format memoryYaxisFormat(YCrashResult aResult){
		try{
			if(aResult == null || aResult.getTopResult() == null || aResult.getTopResult().getUsedMemoryStats() == null)
				return null;		
			
			// The unit is chosen from the first used-memory point alone. An empty list throws and
			// falls through to null, which leaves the axis unlabeled.
			double data = aResult.getTopResult().getUsedMemoryStats().get(0).getData();
			
			return 	BytesFormatter.preferedFormatInputInBytes((float)data);
			
			
		}catch(Exception e){
			//igonring any exception. We wont have memory Y-axis labels, no big deal
		}
		return null;
	}
	
	/**
	 * A null format gives an empty label; any other format gives its text in parentheses.
	 */
	public static String memYAxisLabel(BytesFormatter.Format memYAxisFormat){
		if(memYAxisFormat == null)
			return "";
		
		return new StringBuilder("(").append(memYAxisFormat.toString()).append(")").toString();
		
	}
	
	
	public static String buildVMStatJSON(List<Calendar> timeStamps, List<Integer> vmStatData){
		return buildVMStatJSON(timeStamps, vmStatData, null);
	}
	
	public static String buildTopTotalMemJSON(YCrashResult ycResult, BytesFormatter.Format format){
		if(ycResult == null || ycResult.getTopResult() == null)
			return new String();
		
		return buildTopMemJSON(ycResult.getTopResult().getTotalMemoryStats(), format);
	}
	
	public static String buildTopUsedMemJSON(YCrashResult ycResult, BytesFormatter.Format format){
		if(ycResult == null || ycResult.getTopResult() == null)
			return new String();
		
		return buildTopMemJSON(ycResult.getTopResult().getUsedMemoryStats(), format);
	}
	
	/**
	 * x is the point's formatted time when it has one and its position otherwise, so three untimed
	 * points get x 0, 1 and 2. y is the raw value, or, given a format, that value converted from
	 * bytes into it.
	 */
	public static String buildTopMemJSON(List<DataPoint<Double>> memStats, BytesFormatter.Format perferredFormat){
		if(memStats == null)
			return new String();
		
		StringBuilder jsonBuilder = new StringBuilder();
		try{
			
			int i=0;
			Iterator<DataPoint<Double>> itr = memStats.iterator();
			String xValue    ;
			String yValue    ;
			double yRawValue ;
			DataPoint<Double> dataPoint;
			GraphDataFormatter graphDataFormatter = new GraphDataFormatter();
			Calendar cal;
			while(itr.hasNext()){
				dataPoint = itr.next();
				cal = dataPoint.getTimeCalendar();
				if(cal != null)
					xValue = graphDataFormatter.buildDateString(cal, Boolean.TRUE);
				else
					xValue= String.valueOf(i);
				
				yRawValue = dataPoint.getData();
				yValue = String.valueOf(yRawValue);
				
				if(perferredFormat!= null)
					yValue = String.valueOf(BytesFormatter.convertTo((float) yRawValue, BytesFormatter.Format.b, perferredFormat));
				
				jsonBuilder.append("{x:"+xValue+", y: "+yValue+"},").append(" \n");
				i++;
			}
			
		}catch(Exception e){
			return new String();
		}
		
		return jsonBuilder.toString();
		
	}
	
	/**
	 * Timestamps are read by the same index as the data, so a list shorter than vmStatData throws
	 * and the whole result becomes empty. Null or empty data returns empty at once, and null
	 * timestamps fall back to index x values.
	 */
	public static String buildVMStatJSON(List<Calendar> timeStamps, List<Integer> vmStatData, BytesFormatter.Format format){
		if(vmStatData == null || vmStatData.isEmpty())
			return new String();
		
		StringBuilder vmStatJSONBuilder = new StringBuilder();
		try{
			
			int i=0;
			Iterator<Integer> vmStatItr = vmStatData.iterator();
			String xValue    ;
			String yValue    ;
			Calendar cal;
			Integer yRawValue;
			GraphDataFormatter graphDataFormatter = new GraphDataFormatter();
			while(vmStatItr.hasNext()){
				
				if(timeStamps != null){
					cal = timeStamps.get(i);
					xValue= graphDataFormatter.buildDateString(cal, Boolean.TRUE);
				}else{
					xValue= String.valueOf(i);
				}
				yRawValue = vmStatItr.next();
				yValue = String.valueOf(yRawValue);
				if(format!= null){
					yValue = String.valueOf(BytesFormatter.convertTo(yRawValue.intValue(), format));
				}
				vmStatJSONBuilder.append("{x:"+xValue+", y: "+yValue+"},").append(" \n");
				i++;
			}
			
		}catch(Exception e){
			return new String();
		}

		
		return vmStatJSONBuilder.toString();
		
	}
	
	/**
	 * Each user count becomes a point with its index as x and its time in single quotes as the
	 * label; a null list throws and yields an empty string.
	 */
	public static String buildUsersJSON(List<DataPoint<Integer>> usersStats){
		StringBuilder usersJSONBuilder = new StringBuilder();
		try{
			
			int i=0;
			Iterator<DataPoint<Integer>> userStatItr = usersStats.iterator();
			DataPoint<Integer> data;
			while(userStatItr.hasNext()){
				data = userStatItr.next();
				usersJSONBuilder.append("{x: "+(i)+", y: "+data.getData()+", label: '"+data.getTime()+"' },").append(" \n");
				i++;
			}
			
		}catch(Exception e){
			return new String();
		}
		return usersJSONBuilder.toString();
		
	}
	
}
