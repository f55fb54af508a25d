/*
 * Reads vmstat-style text into a VMStatData table. The first header line fixes the column names,
 * and each data row with the same number of fields is kept. computeLineType sorts the lines, and
 * parseRowElements splits both headers and rows, so their field counts compare like for like.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.vmstat.VMStatData;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMStatParser {
	
	private static final Logger s_logger = LogManager.getLogger(VMStatParser.class);

	public static final String DASH_DASH = "---";  
	public static final String MEMORY = "memory";
	public static final String US = "us";    
	
	public static enum LineType {
		HEADER,
		ROW,
		OTHER
	}
	
	public static VMStatData parse(List<String> content){
		VMStatData data = new VMStatData();
		
		for(String line : content){
			LineType lineType = computeLineType(line);
			
			switch (lineType) {
			case HEADER:
				buildHeader(data, line);
				break;
			case ROW:
				buildRow(data, line);
				break;

			default:
				break;
			}
		}
		
		// null is returned only when both the header and the rows are null on the data object.
		if(data.getHeaderElements() == null && data.getRows() == null){
			return null;
		}
		
		return data;
	}
	
	/**
	 * Splits on spaces. A token longer than 8 characters that contains a colon is cut after its
	 * 8th character into two fields, so an 11-character token yields one field of 8 and one of 3.
	 */
	static List<String> parseRowElements(String line){
		StringTokenizer tokenizer = new StringTokenizer(line, " ");
		List<String> rowElements = new ArrayList<>();
		while(tokenizer.hasMoreTokens()){			
			String token = tokenizer.nextToken();
			if(token.length() > 8 && token.contains(":")){
				rowElements.add(token.substring(0,8));
				rowElements.add(token.substring(8, token.length()));
			} else {
				rowElements.add(token);
			}
		}
		return rowElements;
	}

	protected static void buildRow(VMStatData data, String line) {
		List<String> row = parseRowElements(line);
		// Rows whose field count differs from the header's are dropped without notice.
		if(data.headerElementsSize() == row.size()){
			data.addRow(row);
		}
	}

	protected static void buildHeader(VMStatData data, String line) {
		// Only the first header line is used; later ones are ignored.
		if (data.getHeaderElements() != null){
			return;	
		}
		List<String> row = parseRowElements(line);
		data.setHeaderElements(row);
	}
	
	protected static LineType computeLineType(String line) {
		try{
			line = line.trim();
			if(StringUtil.isValid(line) == false){
				return LineType.OTHER; 
			}
			// Group banner lines containing --- are skipped, any other line containing us is
			// treated as a header, and everything else is treated as a data row.
			if(line.contains(DASH_DASH)){
				return LineType.OTHER;
			}
			if(line.contains(US)){
				return LineType.HEADER;
			}
			
			return LineType.ROW;

		} catch(Exception ex){
			return LineType.OTHER;
		}
	}
}
