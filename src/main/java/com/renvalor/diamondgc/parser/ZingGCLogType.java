/*
 * Tells whether a log holds Azul Zing GPGC records and in which layout, and creates the matching
 * parser. Only the first GPGC line among the first 300 lines decides the kind.
 */
package com.renvalor.diamondgc.parser;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Kinds of Azul Zing GC logs: GPGC records in the classic layout or in unified logging.
 */
public enum ZingGCLogType {
	NONE, CLASSIC, UNIFIED;

	private static final int LINES_TO_INVESTIGATE = 300;
	/**
	 * Matches a decoration such as "[1.234s][info ]"; the level may be padded with spaces.
	 */
	private static final Pattern UNIFIED_DECORATION = Pattern.compile("^\\[[^\\]]+\\]\\[(info|debug|trace|warning)\\s*\\]");

	/**
	 * CLASSIC or UNIFIED when the first lines hold GPGC records, else NONE.
	 */
	public static ZingGCLogType isZingGCLog(List<String> lines) {
		if (lines == null) {
			return NONE;
		}
		for (int i = 0; i < Math.min(LINES_TO_INVESTIGATE, lines.size()); i++) {
			String line = lines.get(i);
			if (line.contains("GPGC")) {
				return UNIFIED_DECORATION.matcher(line).find() ? UNIFIED : CLASSIC;
			}
		}
		return NONE;
	}

	/**
	 * A new parser for the kind; null for NONE.
	 */
	public static IZingGCParser getParser(ZingGCLogType type) {
		switch (type) {
			case CLASSIC: return new ZingGCParser();
			case UNIFIED: return new ZingGCUnifiedParser();
			default: return null;
		}
	}
}
