/*
 * Renders every thread stack held in the heap statistics as one report string, either HTML or
 * plain text, with the small helper methods supplying the markup for each mode. Each thread yields
 * a header line with its quoted name, serial id and daemon flag. The header is followed by the
 * frames one per line, two line breaks and a section break. A failure on one thread is logged and
 * that thread is skipped. A failure reaching the table returns whatever was built so far, possibly
 * an empty string.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.superpower.dump.objects.JThread;
import com.renvalor.heaphero.superpower.dump.objects.MethodFrame;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.ExceptionUtil;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadDumpBuilder {
	protected static final Logger s_logger = LogManager.getLogger(ThreadDumpBuilder.class);
	
	public static String buildHTMLThreadReport(HeapStats hs) {
		return buildThreadReport(hs, Boolean.TRUE);
	}
	
	public static String buildTextThreadReport(HeapStats hs) {
		return buildThreadReport(hs, Boolean.FALSE);
	}
	
	public static String buildThreadReport(HeapStats hs, boolean isHTML) {
		StringBuilder builder = new StringBuilder();
		try {
			Int2ObjectOpenHashMap<JThread> threadStacks = hs.heap.threadStacksTable;
			// Threads appear in the hash map's iteration order, not sorted by id or name.
			ArrayList<JThread> allThreads = new ArrayList<JThread>(threadStacks.values());
			for(JThread jThread: allThreads) {
				try {
					Pair<String, Boolean> nameAndDeamon = jThread.getNameAndDaemon(hs.heap);
					MethodFrame[] stack = jThread.stackTrace;
					// Capacity guess of about 80 characters per frame; a zero-length stack gives
					// an empty builder and skips the trimming below.
					StringBuilder stackTraceBuilder = new StringBuilder(80 * stack.length);
					for(MethodFrame frame: stack) {
						stackTraceBuilder.append(encode(frame.toString(), isHTML)).append(lineBreak(isHTML));
					}
					// drop the trailing line break after the last frame
					if(stack.length > 0) {
						// Example: HTML mode removes the 5 characters of <br/>, text mode the
						// single newline.
						stackTraceBuilder.setLength(stackTraceBuilder.length() - lineBreak(isHTML).length());
					}
					// Example in text mode: "main" id=1 isDaemon=false, followed by the frames.
					// Only the name is escaped in HTML mode; the id and the daemon flag are
					// appended as they are.
					builder.append("\"").append(boldFontStart(isHTML) + encode(nameAndDeamon.el0, isHTML) + boldFontEnd(isHTML)).append("\"")
							.append(" id=").append(jThread.serialNum).append(" isDaemon=").append(nameAndDeamon.el1).append(lineBreak(isHTML))
							.append(stackTraceBuilder).append(lineBreak(isHTML)).append(lineBreak(isHTML))
							.append(sectionBreak(isHTML));
				}catch(Exception e) {
					s_logger.error("Failed to build single thread: " + ExceptionUtil.getDetails(e));				
				}
			 }
		}catch(Exception e) {
			s_logger.error("Failed to build complete thread dump: " + ExceptionUtil.getDetails(e));			
		}
		return builder.toString();
	}
	
	/**
	 * Escapes the five HTML-special characters so thread names and frames can't break the markup,
	 * e.g. a<b> becomes a&lt;b&gt;. Text mode and null input return the argument unchanged.
	 */
	private static String encode(String text, boolean isHTML) {
		if(!isHTML || text == null) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private  static String boldFontStart(boolean isHTML) {
		return isHTML? "<b>": "";
	}
	private  static String boldFontEnd(boolean isHTML) {
		return isHTML? "</b>" : "";
	}
	private static String lineBreak(boolean isHTML) {
		return isHTML? "<br/>" : "\n";
	}
	private static String sectionBreak(boolean isHTML) {
		return isHTML? "<hr/>" : "\n";
	}
}
