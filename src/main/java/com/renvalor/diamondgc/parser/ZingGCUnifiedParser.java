/*
 * Parses GPGC records written with unified-logging decorations by passing the lines to the shared
 * ZingGCParser.parse with unified timestamps and this parser's type, then flags the returned log
 * as unified.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimestampType;

import java.util.List;

/**
 * Parser of Azul Zing GPGC records written through unified logging:
 * "[12.345s][info][gc] GC(3) GPGC New (Allocation Rate) 1024M->512M(4096M) 234.5ms, pauses 0.4 ms".
 * The records read as in ZingGCParser; the timestamps are unified decorations.
 */
public class ZingGCUnifiedParser implements IZingGCParser {

	@Override
	public GCLog parse(List<String> lines) {
		GCLog gcLog = ZingGCParser.parse(lines, TimestampType.UNIFIED, GCParserType.ZingGCUnifiedParser);
		gcLog.setUnifiedGCLog(true);
		return gcLog;
	}
}
