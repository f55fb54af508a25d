/*
 * Runs the base Java9GCParser over the lines and then only marks the resulting GCLog as
 * multi-line. All grouping of a GC id's lines into events happens in the base parser.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;

import java.util.List;

/**
 * Unified logs written with -Xlog:gc*: each GC id spans start, phase, heap, metaspace, summary
 * and cpu lines, which the base parser gathers into the id's events (generation sizes, G1 region
 * counts, user and sys times).
 */
public class Java9MultiLineGCParser extends Java9GCParser {

	@Override
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = super.parse(lines, oParams);
		gcLog.setJava9MultiLineGCLog(true);
		return gcLog;
	}
}
