/*
 * Reads the heap summary a JVM prints at exit into a JVMHeapStats. isHeapStatsStart spots the
 * header line. parseHeapStats then pulls lines from the shared iterator and sorts each one by
 * collector-specific keywords in computeLineType. Each recognised line gives a capacity, from its
 * total or reserved figure, and a peak, from its used figure. The iterator is left just past the
 * Metaspace or PermGen line, or past the line that ended the block, so the caller resumes from
 * there.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.parser.G1GCParser;
import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapStatsParser {
	
	private static final Logger s_logger = LogManager.getLogger(HeapStatsParser.class);
	
	private static enum HeapStatsLine{
		TOTAL_HEAP,
		YOUNG_GEN,
		OLD_GEN,
		METASPACE,
		PERM_GEN,
		OTHER
	}
	
	//Heap Stats with region-based collector (G1GC Shenandoah)
	//[gc,heap,exit  ] Heap
	//[gc,heap,exit  ]  garbage-first heap   total 1355776K, used 915406K [0x0000000581800000, 0x00000007c0000000)
	//[gc,heap,exit  ]   region size 2048K, 23 young (47104K), 3 survivors (6144K)
	//[gc,heap,exit  ]  Metaspace       used 49632K, capacity 53536K, committed 53632K, reserved 1099776K
	//[gc,heap,exit  ]   Class Metaspace used 4422K, capacity 4594K, committed 4608K, reserved 1048576K
	public static final String GC_HEAP_EXIT = "[gc,heap,exit  ]";
	/**
	 * True for any line whose trimmed text ends with "Heap", so both a bare "Heap" and the
	 * "[gc,heap,exit  ] Heap" form match; a null line gives false.
	 */
	public static boolean isHeapStatsStart(String currentLine) {
		try {
			if(currentLine != null && currentLine.trim().endsWith("Heap")) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isHeapStatsStart()" + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * With a two-letter suffix only its first letter becomes the unit, so "512MB" gives 512 and
	 * "M"; otherwise the last character is the unit, so "1355776K" gives 1355776 and "K". The cast
	 * to long truncates any fraction, and a null or empty string throws, leaving callers' catch
	 * blocks to handle it.
	 */
	public static long getProcessedSizeInKB(String genSize) {
		float rawGenStartSize = 0; 
		String formatChar = "";
		if(genSize.endsWith("KB") || genSize.endsWith("kb") || genSize.endsWith("MB") || genSize.endsWith("mb") || genSize.endsWith("GB") || genSize.endsWith("gb")) {
			rawGenStartSize = GCLineParser.getFloatValueOf(genSize.substring(0, genSize.length()-2));
			formatChar = genSize.substring(genSize.length()-2, genSize.length()-1);
		}else {
			rawGenStartSize = GCLineParser.getFloatValueOf(genSize.substring(0, genSize.length()-1));
			formatChar = (genSize.charAt(genSize.length()-1)) + "";
		}	
	
		BytesFormatter.Format format = BytesFormatter.Format.fromString(formatChar + "");
		return (long) (BytesFormatter.convertToKB(rawGenStartSize, format));
	}
	
	public static final String USED_SPACE = "used ";
	public static final int USED_SPACE_LEN = USED_SPACE.length();
	public static final String SPACE = " ";
	public static Long parseUsedSize(String currentLine) {
		String usedSize = ParserUtil.plough(currentLine, USED_SPACE, USED_SPACE_LEN, SPACE);
		// A trailing comma, as in "used 49632K," on a Metaspace line, is cut off before
		// conversion.
		int commaIndex = usedSize.indexOf(',');
		if(commaIndex != -1) {
			usedSize = usedSize.substring(0, commaIndex);
		}
		return getProcessedSizeInKB(usedSize); 

	}

	public static final String TOTAL_SPACE = "total ";
	public static final int TOTAL_SPACE_LEN = TOTAL_SPACE.length();
	public static final String RESERVED_SPACE = "reserved ";
	public static final int RESERVED_SPACE_LEN = RESERVED_SPACE.length();
	public static final String COMMA_SPACE = ", ";	
	public static Long parseTotalSize(String currentLine) {
		String totalSize = ParserUtil.plough(currentLine, TOTAL_SPACE, TOTAL_SPACE_LEN, COMMA_SPACE);
		// Lines with no total, such as Metaspace ones, fall back to the reserved figure, first
		// expecting ", " after it.
		if(totalSize == null) {
			totalSize = ParserUtil.plough(currentLine, RESERVED_SPACE, RESERVED_SPACE_LEN, COMMA_SPACE);
		}
		// Reserved is the last field on a Metaspace line, so no ", " follows it and this try reads
		// it with no end marker; "reserved 1099776K" gives 1099776.
		if(totalSize == null) {
			totalSize = ParserUtil.plough(currentLine, RESERVED_SPACE, RESERVED_SPACE_LEN);
		}
		
		return getProcessedSizeInKB(totalSize); 
	}
	
	public static final int GC_HEAP_EXIT_LEN = GC_HEAP_EXIT.length(); 
	public static long parseYoungGenRegionSize(String currentLine, JVMHeapStats heapStats) {
		try {
			String currentLineBody = ParserUtil.plough(currentLine, GC_HEAP_EXIT, GC_HEAP_EXIT_LEN);
			if(currentLineBody == null) {
				currentLineBody = currentLine;
			}
			// For "region size 2048K, 23 young (47104K), 3 survivors (6144K)", token 1 yields
			// "47104K" and token 2 yields "6144K" from the parentheses, summing to 47104 + 6144 =
			// 53248 as the peak young size.
			String[] tokens = currentLineBody.split(",");
			String edenSizeString = ParserUtil.plough(tokens[1], "(", 1, ")");
			String survivorSizeString = ParserUtil.plough(tokens[2], "(", 1, ")");
			long edenSize = G1GCParser.getProcessedSizeInKB(edenSizeString); 
			long survivorSize = G1GCParser.getProcessedSizeInKB(survivorSizeString); 
			long youngGenSize = edenSize + survivorSize;
			heapStats.setPeakYoungGenSize(youngGenSize);
			
			return youngGenSize;
		} catch (Exception e) {
			s_logger.error("Failed to parseYoungGenRegionSize: " + ExceptionUtil.getDetails(e));
		}
		// Any failure, such as a line with fewer than three comma-separated parts, is logged and
		// gives 0.
		return 0;
	}
	
	/**
	 * Checks run in this order and the first match wins; the spaces around " young " let it match
	 * the G1 region-size line, and the garbage-first total line is tested last.
	 */
	private static HeapStatsLine computeLineType(String currentLine) {
		if(currentLine.contains("PSYoungGen") || currentLine.contains("par new generation") || currentLine.contains("def new generation") || currentLine.contains(" young ")) {
			return HeapStatsLine.YOUNG_GEN;
		}else if(currentLine.contains("PSOldGen") || currentLine.contains("ParOldGen") || currentLine.contains("tenured generation") || currentLine.contains("concurrent mark-sweep generation")) {
			return HeapStatsLine.OLD_GEN;
		}else if(currentLine.contains("PSPermGen") || currentLine.contains("concurrent-mark-sweep perm gen") || currentLine.contains("compacting perm gen")) {
			return HeapStatsLine.PERM_GEN;
		}else if(currentLine.contains("Metaspace")) {
			return HeapStatsLine.METASPACE;
		}else if(currentLine.contains("garbage-first heap")) {  //G1GC total and used heap
			return HeapStatsLine.TOTAL_HEAP;
		}
		return HeapStatsLine.OTHER;
	}

	/*
		Heap
		PSYoungGen      total 1110016K, used 214385K [0x0000000100000000, 0x0000000200000000)
			eden space 972800K, 0% used [0x0000000100000000,0x0000000100000000,0x00000001393b8000)
			from space 137216K, 73% used [0x00000001393b8000,0x00000001425e85a0,0x0000000141eb0000)
			to   space 137216K, 0% used [0x00000001f1ad0000,0x00000001f1ad0000,0x00000001f9eb8000)
		ParOldGen       total 1863680K, used 0K [0x00000007e0000000, 0x0000000854f00000)
			object space 1863680K, 0% used [0x00000007e0000000,0x00000007e0000000,0x0000000854f00000)
		Metaspace       used 13411K, capacity 13780K, committed 14080K, reserved 1060864K
			class space    used 1514K, capacity 1657K, committed 1792K, reserved 1048576K
	*/
	
	public static JVMHeapStats parseHeapStats(PeekingIterator<String> iterator) {
		try {
			// peek only reads; on an empty iterator it throws, and the outer catch turns that into
			// a null result.
			String currentLine = iterator.peek();
			JVMHeapStats heapStats = new JVMHeapStats();
			while(iterator.hasNext()) {
				try {
					currentLine = iterator.next();
					if(!StringUtil.isValid(currentLine)) {
						return heapStats;
					}
					HeapStatsLine type = computeLineType(currentLine);
					switch(type) {
						case TOTAL_HEAP: 
							heapStats.setOverallSize(parseTotalSize(currentLine));
							heapStats.setPeakOverallSize(parseUsedSize(currentLine));
							break;
						case YOUNG_GEN: 
							// G1 region lines carry no total and go to parseYoungGenRegionSize; a
							// line like "PSYoungGen total 1110016K, used 214385K" gives capacity
							// 1110016 and peak 214385.
							if(currentLine.contains(" young ")){
								parseYoungGenRegionSize(currentLine, heapStats);
							}else {
								heapStats.setYoungGenSize(parseTotalSize(currentLine));
								heapStats.setPeakYoungGenSize(parseUsedSize(currentLine));
							}
							break;
						case OLD_GEN: 
							heapStats.setOldGenSize(parseTotalSize(currentLine));
							heapStats.setPeakOldGenSize(parseUsedSize(currentLine));
							break;
						case METASPACE: 
							heapStats.setMetaSpaceSize(parseTotalSize(currentLine));
							heapStats.setPeakMetaSpaceSize(parseUsedSize(currentLine));
							// Returning here leaves the following "class space" or "Class
							// Metaspace" line in the iterator for the caller.
							return heapStats;
						case PERM_GEN: 
							heapStats.setPermGenSize(parseTotalSize(currentLine));
							heapStats.setPeakPermGenSize(parseUsedSize(currentLine));
							return heapStats;
						default:
							break;
					}
				} catch (Exception e) {
					s_logger.error("Failed to parse heapStats Line: " + ExceptionUtil.getDetails(e));
				}
				
			}
			return heapStats;
		} catch (Exception e) {
			s_logger.error("Failed to parse heapStats: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

}
