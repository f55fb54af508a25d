/*
 * Chooses a disk-usage parser by looking at the first lines of captured output. A line containing
 * FreeSpace selects the Windows parser, and one containing Available, Use% or Uso% selects the
 * Unix parser. It returns null when none of the first five lines match, or when anything throws.
 */
package com.renvalor.ycrash.parser;

import java.util.List;

public class DiskUsageParserFactory {

	public static final int LINES_TO_PARSE = 5;
	public static final String AVAILABLE = "Available";
	public static final String FREESPACE = "FreeSpace";
	public static final String USE_SPANISH_PERCENTAGE = "Uso%";
	public static final String USE_PERCENTAGE = "Use%";

	public static DiskUsageParser chooseDiskUsageParser(List<String> content) {
		try {
			int linesToParse = Math.min(LINES_TO_PARSE, content.size());
			int counter = 0;
			for(String line: content) {
				counter++;
				// Scanning stops after min(5, size) lines. For a three-line input the loop ends by
				// itself and the final return gives null.
				if(counter > linesToParse) {
					return null;
				}
				// FreeSpace is tested first, so a line holding both markers picks the Windows
				// parser.
				if (line.contains(FREESPACE)) {
					return new DiskUsageWindowsParser();
				} else if (line.contains(AVAILABLE) || line.contains(USE_PERCENTAGE) || line.contains(USE_SPANISH_PERCENTAGE)) {//some unix systems have 'Available', df -h has 'Avail' and 'Use%'
					return new DiskUsageUnixParser();
				}
			}
			
		}catch(Exception e) {}
		return null;
	}
}
