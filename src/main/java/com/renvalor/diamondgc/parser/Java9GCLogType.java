/*
 * Classifies the first lines of a log as one kind of unified GC log, and getParser maps that kind
 * to a new parser instance. Detection sets a handful of flags over the whole window, then picks a
 * kind by a fixed precedence: not unified, ZGC, Shenandoah, CMS, then detailed or single-line.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.util.ExceptionUtil;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Kinds of JDK 9+ unified GC logs, each with its parser.
 */
public enum Java9GCLogType {
	NONE, SINGLE_LINE, MULTI_LINE, MULTI_LINE_CMS, ZGC, SHENANDOAH;

	private static final Logger s_logger = LogManager.getLogger(Java9GCLogType.class);

	/**
	 * Detection looks only at this many leading lines.
	 */
	private static final int LINES_TO_INVESTIGATE = 300;
	/** "[0.026s][info][gc] GC(0) Pause ...", or the same message without decorations. */
	private static final Pattern UNIFIED_EVENT = Pattern.compile("(^|\\]\\s?)GC\\(\\d+\\) (Pause|Garbage Collection|Concurrent|Major Collection|Minor Collection)");
	/**
	 * Matches a level decoration followed by a gc tag set, e.g. "[info][gc,heap ]", with optional
	 * padding.
	 */
	private static final Pattern UNIFIED_TAG = Pattern.compile("\\[(info|debug|trace|warning)\\s*\\]\\[gc(,[a-z,]+)?\\s*\\]");
	/**
	 * These tags appear only in detailed logging, which decides between the multi-line and
	 * single-line kinds.
	 */
	private static final Pattern DETAIL_TAG = Pattern.compile("\\[gc,(heap|start|cpu|phases|metaspace)\\s*\\]");

	/**
	 * The kind of the first lines' unified log, or NONE when they are not one.
	 */
	public static Java9GCLogType isJava9GCLog(List<String> lines) {
		try {
			if (lines == null) {
				return NONE;
			}
			boolean isUnified = false;
			boolean isDetailed = false;
			boolean isZ = false;
			boolean isShenandoah = false;
			boolean isCMS = false;
			boolean isG1 = false;
			for (int i = 0; i < Math.min(LINES_TO_INVESTIGATE, lines.size()); i++) {
				String line = lines.get(i);
				// The flags are OR-ed over the window, so one matching line anywhere in it is
				// enough.
				isUnified |= UNIFIED_EVENT.matcher(line).find() || UNIFIED_TAG.matcher(line).find();
				isDetailed |= DETAIL_TAG.matcher(line).find();
				isZ |= line.contains("Using The Z Garbage Collector") || line.contains(" Garbage Collection (");
				isShenandoah |= line.contains(ShenandoahParser.USING_SHENANDOAH) || line.contains("Pause Init Mark");
				isCMS |= line.contains("Using Concurrent Mark Sweep") || line.contains("Pause Initial Mark");
				isG1 |= line.contains("Using G1");
			}
			if (!isUnified) {
				return NONE;
			}
			// ZGC is checked before Shenandoah and CMS, so a ZGC log is never classified as either
			// of them.
			if (isZ) {
				return ZGC;
			}
			if (isShenandoah) {
				return SHENANDOAH;
			}
			// A G1 log can also contain "Pause Initial Mark", so CMS is chosen only when no "Using
			// G1" line is seen.
			if (isCMS && !isG1) {
				return MULTI_LINE_CMS;
			}
			return isDetailed ? MULTI_LINE : SINGLE_LINE;
		} catch (Exception e) {
			s_logger.error("Failed in isJava9GCLog: " + ExceptionUtil.getBriefDetails(e));
		}
		return NONE;
	}

	/**
	 * A new parser for the kind; null for NONE.
	 */
	public static Java9GCParser getParser(Java9GCLogType type) {
		// Switching on a null type throws NullPointerException, so callers pass a real constant.
		switch (type) {
			case SINGLE_LINE: return new Java9SingleLineGCParser();
			case MULTI_LINE: return new Java9MultiLineGCParser();
			case MULTI_LINE_CMS: return new Java9MultiLineCMSGCParser();
			case ZGC: return new ZGCParser();
			case SHENANDOAH: return new ShenandoahParser();
			default: return null;
		}
	}
}
