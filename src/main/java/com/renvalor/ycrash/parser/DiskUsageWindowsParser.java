/*
 * Turns a Windows disk listing into DFData records. The listing has a header line containing
 * FreeSpace, then lines giving a drive, its free bytes and its size in bytes. parse skips lines
 * that StringUtil.isValid rejects and drops the header. Every other line goes to parseActualLine,
 * which stores the total first because the free-space percentage is computed from the raw byte
 * total that parseTotal records.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses disk usage output on Windows systems.
 * 
 * The header line contains 'FreeSpace'; each following line holds the
 * drive, its free space and its size, both in bytes.
 */
public class DiskUsageWindowsParser extends DiskUsageParser {

    private static final Logger s_logger = LogManager.getLogger(DiskUsageWindowsParser.class);
	
	public enum LineType {
		
		HEAD_LINE,
		ACTUAL_LINE,
		OTHER;
	}
	
	@Override
	public List<DFData> parse(List<String> content) {
		List<DFData> dfDatas = new ArrayList<>();
		DFData dfData = new DFData();
		try {
			for(String line: content) {
				if(!StringUtil.isValid(line)) {
					continue;
				}
				LineType lineType = computeLineType(line);
				switch(lineType) {
				case ACTUAL_LINE:
					// As in the Unix parser, the record is listed before parsing, so a malformed
					// line still yields a partly filled entry.
					dfData = new DFData();
					dfDatas.add(dfData);
					parseActualLine(dfData, line);
					break;
				}
			}
		}catch(Exception e) {
			s_logger.error("Failed to DiskUsageWindowsParser: " + ExceptionUtil.getDetails(e));
		}
		return dfDatas;
	}


	protected static void parseActualLine(DFData dfData, String line) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(line);
			// Columns are taken positionally as drive, free space, size. A line with fewer tokens
			// throws, and the error is logged by the catch below.
			String fileSystem = (String)tokenizer.nextElement();
			dfData.setFileSystem(fileSystem);
			
			String availableString = (String)tokenizer.nextElement();
			String total = (String)tokenizer.nextElement();
			// parseTotal must run before the percentage because available / getRawTotal() reads
			// the byte count it stores. For example, 25000000000 free of 100000000000 gives an
			// available share of 25 before DataFormatter rounding.
			parseTotal(dfData, total);
			float available = Float.parseFloat(availableString);
			float availablePercentage = (100 * (available/dfData.getRawTotal()));
			availablePercentage = DataFormatter.decimalFormat(availablePercentage);
			dfData.setAvailable(availablePercentage);
			// Used is derived from the already rounded available share, so the two always sum to
			// 100.
			float usedPercentage = 100f - availablePercentage;
			dfData.setUsed(usedPercentage);
		}catch(Exception e) {
			s_logger.error("Failed to parseActualLine: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The size here is in bytes, unlike the KB input on Unix. The value is converted to the
	 * preferred unit, rounded, and concatenated with the unit name without fixed decimals, while
	 * rawTotal keeps the byte count.
	 */
	protected static void parseTotal(DFData dfData, String totalString) {
		try {
			float totalInBytes = Float.parseFloat(totalString);
			BytesFormatter.Format preferredFormat = BytesFormatter.preferedFormatInputInBytes(totalInBytes);
			float totalInpreferredFormat = BytesFormatter.convertTo(totalInBytes, BytesFormatter.Format.b, preferredFormat);
			totalInpreferredFormat = TopAnalyzer.round(totalInpreferredFormat);
			String grandTotal = totalInpreferredFormat + "" + preferredFormat;
			dfData.setTotal(grandTotal);
			dfData.setRawTotal(totalInBytes);
		}catch(Exception e) {
			s_logger.error("Failed to parseTotal: " + ExceptionUtil.getBriefDetails(e) + ", " + totalString);
		}
	}
		
	
	/**
	 * Any non-blank line without FreeSpace is treated as data.
	 */
	public static LineType computeLineType(String line) {
		line = line.trim();
		if(line.contains(DiskUsageParserFactory.FREESPACE)) {
			return LineType.HEAD_LINE;
		}else {
			return LineType.ACTUAL_LINE;
		}
	}


}
