/*
 * Turns parsed vmstat output into per-column integer series and, when present, a timestamp series.
 * Each column is found by exact header name, and every row's cell at that index is parsed.
 * buildCPU sums us, sy, wa and st, the last only when present, into one CPU series. Failures are
 * logged and give null for that series, while the other series are still filled.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMStatAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(VMStatAnalyzer.class); 
	public static final String FORMAT = "HH:mm:ss";
	
	/**
	 * Every setter runs even when earlier ones got null, so a missing column leaves only its own
	 * series null. The outer catch discards anything thrown after that point without logging it.
	 */
	public static VMStatAnalysisResult analyze(VMStatData vmStatData){
		
		VMStatAnalysisResult result = new VMStatAnalysisResult();
		
		try {
			
			if(isTimestampPresent(vmStatData))
				result.setTimestamps(extractTimestampElements(vmStatData));
		
			result.setR(buildList(vmStatData, "r"));
			result.setB(buildList(vmStatData, "b"));
			// The "buff" column is the one stored through setUsed.
			result.setUsed(buildList(vmStatData, "buff"));
			result.setFree(buildList(vmStatData, "free"));
			result.setSi(buildList(vmStatData, "si"));
			result.setSo(buildList(vmStatData, "so"));
			result.setBi(buildList(vmStatData, "bi"));
			result.setBo(buildList(vmStatData, "bo"));
			result.setIn(buildList(vmStatData, "in"));
			result.setCs(buildList(vmStatData, "cs"));
			result.setCpu(buildCPU(vmStatData));
			
		} catch (Exception e) {
			
		}
		
		return result;
	}

	/**
	 * True only when the first header element starts with a digit. A missing or empty first
	 * element throws, which is caught and gives false.
	 */
	public static boolean isTimestampPresent(VMStatData vmStatData) {
		
		try {
			
			String headerElement = vmStatData.getHeaderElements().get(0);
			
			Character firstCharacter = headerElement.charAt(0);
			
			return Character.isDigit(firstCharacter);
			
		} catch (Exception e) {

			return Boolean.FALSE;
		}
	}

	/**
	 * Gives null when the header lacks the column or when extraction fails.
	 */
	public static List<Integer> buildList(VMStatData vmStatData, String elementName) {
		
		try {
			
			int rElementIndex = extractElementIndex(vmStatData, elementName);
			
			if(rElementIndex == -1)
				return null;
			
			return extractElements(vmStatData, rElementIndex);
			
		} catch (Exception e) {

			s_logger.error("Failed to build List: " + elementName + ", because: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}

	/**
	 * Matching is case-sensitive and the first matching header wins. The result is -1 when there
	 * is no match.
	 */
	private static int extractElementIndex(VMStatData vmStatData, String elementName) {
		
		List<String> headerElements = vmStatData.getHeaderElements();

		
		int counter = 0;
		for(String headerElement : headerElements){
			
			if(headerElement.equals(elementName))
				return counter;
			
			counter++;
		}
		
		return -1;
	}

	/**
	 * A cell that does not parse is logged and skipped, so the list can be shorter than the row
	 * count. A row too short for the index, or an index of -1, drops the whole list to null.
	 */
	private static List<Integer> extractElements(VMStatData vmStatData, int elementIndex) {
		
		List<Integer> resultSet = new ArrayList<Integer>();
		
		try {
			
			List<List<String>> rows = vmStatData.getRows();

			for(List<String> row : rows){
				
				String element = row.get(elementIndex);
				
				try {
					
					resultSet.add(Integer.valueOf(element.trim()));
				} catch (Exception e) {

					s_logger.error("Failed to parse Integer: " + element);
				}
			}
			
			return resultSet;
		} catch (Exception e) {

			s_logger.error("Failed to extractElements: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}

	/**
	 * Column 0 of each row is treated as the time. convertToTimestamp catches its own errors and
	 * returns null, so a bad cell adds a null entry instead of being skipped.
	 */
	public static List<Calendar> extractTimestampElements(VMStatData vmStatData) {
		
		List<Calendar> resultSet = new ArrayList<Calendar>();
		
		try {
			
			List<List<String>> rows = vmStatData.getRows();

			for(List<String> row : rows){
				
				String element = row.get(0);
				
				try {
					
					Calendar cal = convertToTimestamp(element);
					resultSet.add(cal);
				} catch (Exception e) {

					s_logger.error("Failed to parse calendar: " + element);
				}
			}
			
			return resultSet;
		} catch (Exception e) {

			s_logger.error("Failed to extractTimeStampElements: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	/**
	 * Only the time of day is parsed, so the Calendar's date fields come from the formatter's
	 * default date and not from the sample. A new formatter is built on each call.
	 */
	public static Calendar convertToTimestamp(String timeStampString){
		
		try {
			
			SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);			
			Calendar cal = Calendar.getInstance();
			cal.setTime(formatter.parse(timeStampString));
			return cal;
			
		} catch (Exception e) {

			s_logger.error("Failed to convert timestamp: " + timeStampString);
		}
		
		return null;
	}
	
	/**
	 * For each index of the us series the values are summed, for example us 5, sy 3, wa 1 and st 2
	 * give 11. Without an st column, the same row gives 9. A missing us, sy or wa column makes
	 * extraction return null, and the resulting exception gives null for the whole CPU series.
	 */
	public static List<Integer> buildCPU(VMStatData vmStatData) {
		
		try {
			
			List<Integer> cpuElements = new ArrayList<Integer>();
			
			int usElementIndex = extractElementIndex(vmStatData, "us");
			List<Integer> usElements = extractElements(vmStatData, usElementIndex);

			int syElementIndex = extractElementIndex(vmStatData, "sy");
			List<Integer> syElements = extractElements(vmStatData, syElementIndex);

			int waElementIndex = extractElementIndex(vmStatData, "wa");
			List<Integer> waElements = extractElements(vmStatData, waElementIndex);

			int stElementIndex = extractElementIndex(vmStatData, "st");
			List<Integer> stElements = (stElementIndex == -1) ? null : extractElements(vmStatData, stElementIndex);
			
			for(int counter=0; counter < usElements.size(); counter++){
				int total = 0;
				
				total += usElements.get(counter);
				total += syElements.get(counter);
				total += waElements.get(counter);
				if(stElements != null)
					total += stElements.get(counter);
				
				cpuElements.add(total);
			}
			
			return cpuElements;
			
		} catch (Exception e) {

			s_logger.error("Failed to build CPU List because: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
}
