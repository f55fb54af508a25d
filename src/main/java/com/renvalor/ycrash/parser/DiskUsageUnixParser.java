/*
 * Turns df-style output into one DFData per filesystem. parse classifies each line with
 * computeLineType and passes in the record currently being filled. For a line that starts with a
 * digit, that record decides the outcome: if it already has a mount point, the line starts a new
 * entry; otherwise the line fills in the record opened by the previous line, which covers a
 * filesystem name wrapped onto its own line. Both line parsers read the size column, skip the next
 * two columns, derive the used and available percentages from the Use% column, and take the next
 * token as the mount point. Failures are logged, and the records built so far are returned.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.diamondgc.parser.G1GCParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.df.DFData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses df -h files in unix systems
 * 
 * df -h
 * Filesystem      Size  Used Avail Use% Mounted on
 * /dev/mapper/vg00-oracle    107G   82G   24G  78% /oracle
 * 16G  4.7G   11G  31% /oracle/product/11g/db1
 * 853M  652M  202M  77% /app
 * 
 * 
 */
public class DiskUsageUnixParser extends DiskUsageParser {

    private static final Logger s_logger = LogManager.getLogger(DiskUsageUnixParser.class);
	
	/**
	 * parse acts only on ACTUAL_LINE and CONTINUATION_LINE, so lines classified as HEAD_LINE or
	 * OTHER are dropped.
	 */
	public enum LineType {
		
		HEAD_LINE,
		ACTUAL_LINE,
		CONTINUATION_LINE,
		OTHER;
		
		
	}
	
	@Override
	public List<DFData> parse(List<String> content) {
		List<DFData> dfDatas = new ArrayList<>();
		// This placeholder is not added to the result. It only serves as the previous record for
		// the first computeLineType call.
		DFData dfData = new DFData();
		try {
			for(String line: content) {
				LineType lineType = computeLineType(line, dfData);
				switch(lineType) {
				case ACTUAL_LINE:
					// The record is added to the list before it is filled, so a line that fails
					// halfway still leaves a partial entry in the result.
					dfData = new DFData();
					dfDatas.add(dfData);
					parseActualLine(dfData, line);
					break;
				case CONTINUATION_LINE:
					parseContinuationLine(dfData, line);
					break;
				}
			}
		}catch(Exception e) {
			s_logger.error("Failed to DFParser: " + ExceptionUtil.getDetails(e));
		}
		return dfDatas;
	}

	/**
	 * Used for a wrapped entry whose numbers sit on their own line without a filesystem column, so
	 * the first token is the size. For example, "16G 4.7G 11G 31% /oracle/product/11g/db1" sets
	 * the total from 16G, used 31, available 69, and the mount path.
	 */
	protected static void parseContinuationLine(DFData dfData, String line) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(line);
			tokenizer.countTokens();
			String total = (String)tokenizer.nextElement();
			parseTotal(dfData, total);
			tokenizer.nextElement(); //skip
			tokenizer.nextElement(); //skip
			String usePercentage = (String)tokenizer.nextElement();
			parseUseAvailPercentage(dfData, usePercentage);
			String mountedOn = (String)tokenizer.nextElement();
			parseMountedOn(dfData, mountedOn);
		}catch(Exception e) {
			s_logger.error("Failed to parseActualLine: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The first token is always taken as the filesystem. A line with only that token returns early
	 * and leaves the mount point unset, so computeLineType treats the following digit-led line as
	 * this record's continuation.
	 */
	protected static void parseActualLine(DFData dfData, String line) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(line);
			int tokensLength = tokenizer.countTokens();
			String fileSystem = (String)tokenizer.nextElement();
			dfData.setFileSystem(fileSystem);
			if(tokensLength <= 1) {
				return;
			}
			String total = (String)tokenizer.nextElement();
			parseTotal(dfData, total);
			tokenizer.nextElement(); //skip
			tokenizer.nextElement(); //skip
			String usePercentage = (String)tokenizer.nextElement();
			parseUseAvailPercentage(dfData, usePercentage);
			String mountedOn = (String)tokenizer.nextElement();
			parseMountedOn(dfData, mountedOn);
		}catch(Exception e) {
			s_logger.error("Failed to parseActualLine: " + ExceptionUtil.getDetails(e));
		}
	}

	private static final DecimalFormat df = new DecimalFormat("0.00");
	public static final String PERCENTAGE = "%";
	public static final String USE_PERCENTAGE = "Use%";
	public static final String USE_SPANISH_PERCENTAGE = "Uso%";

	/**
	 * A plain number is taken as KB; a value with a unit suffix such as 107G goes through
	 * G1GCParser.getProcessedSizeInKB. The KB value is converted to the unit BytesFormatter
	 * prefers, rounded, printed with two decimals and followed by the unit name. The unconverted
	 * KB figure is kept in rawTotal.
	 */
	protected static void parseTotal(DFData dfData, String totalString) {
		try {
			float totalInKB = 0;  
			try {
				totalInKB = Float.parseFloat(totalString); //unit could be kb
			}catch(Exception e) {
				totalInKB = G1GCParser.getProcessedSizeInKB(totalString); // Unit is mb or gb, process it
			}			
			BytesFormatter.Format preferredFormat = BytesFormatter.preferedFormat(totalInKB);
			float totalInpreferredFormat = BytesFormatter.convertTo(totalInKB, BytesFormatter.Format.kb, preferredFormat);
			totalInpreferredFormat = TopAnalyzer.round(totalInpreferredFormat);
			String totalInDecimal = String.format("%.2f", totalInpreferredFormat);
			String grandTotal = totalInDecimal + preferredFormat;
			dfData.setTotal(grandTotal);
			dfData.setRawTotal(totalInKB);
		}catch(Exception e) {
			s_logger.error("Failed to parseTotal: " + ExceptionUtil.getBriefDetails(e) + ", " + totalString);
		}
	}
	
	private static void parseMountedOn(DFData dfData, String mountedOn) {
		dfData.setMountedOn(mountedOn);
	}

	/**
	 * The text before '%' becomes the used share, and available is its complement to 100. For
	 * example, a Use% token of 78% gives used 78 and available 22.
	 */
	private static void parseUseAvailPercentage(DFData dfData, String usePercentangeString) {
		String usedPercentageString = ParserUtil.ploughFromStart(usePercentangeString, PERCENTAGE);
		float used = Float.valueOf(usedPercentageString);
		used = TopAnalyzer.round(used);
		dfData.setUsed(used);
		dfData.setAvailable(100 - used);
	}

	/**
	 * The header test runs before the digit test, so the "Filesystem Size Used Avail Use% Mounted
	 * on" line is never parsed as data. A line that starts with anything other than a digit, such
	 * as /dev/mapper/vg00-oracle, always opens a new entry.
	 */
	public static LineType computeLineType(String line, DFData prevDFData) {
		line = line.trim();
		if(line.isEmpty()) {
			return LineType.OTHER;
		}
		if(line.contains(USE_PERCENTAGE) || line.contains(USE_SPANISH_PERCENTAGE)) {
			return LineType.HEAD_LINE;
		}else {
			char firstCharacter = line.charAt(0);
			if(Character.isDigit(firstCharacter)) {
				// A digit-led line starts a new entry only when the current record is already
				// complete, meaning it has a mount point. Otherwise the line supplies the numbers
				// for the name read on the line before.
				if(StringUtil.isValid(prevDFData.getMountedOn())) {
					return LineType.ACTUAL_LINE;
				}else {
					return LineType.CONTINUATION_LINE;
				}
			}
		}
		return LineType.ACTUAL_LINE;
	}


}
