/*
 * Contract for parsers that turn lines of disk usage output into DFData records.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.df.DFData;

import java.util.List;

public abstract class DiskUsageParser {
	
	public abstract List<DFData> parse(List<String> content);

}
