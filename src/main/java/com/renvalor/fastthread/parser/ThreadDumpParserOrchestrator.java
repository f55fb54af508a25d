package com.renvalor.fastthread.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.framework.api.NoLineBreaksValidator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.parser.TopUnixParser;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Splits the input lines into ThreadDumps, using one line parser chosen for the whole input.
 */
public class ThreadDumpParserOrchestrator {
	private static final Logger s_logger = LogManager
			.getLogger(ThreadDumpParserOrchestrator.class);

	public ThreadDumps parse(List<String> lines, String fileName) {
		ThreadDumps threadDumps = new ThreadDumps();
		ThreadDump threadDump = new ThreadDump();
		Boolean isParser13JSON = null;
		Boolean isParser15Jolokia = null;

		// Input without line breaks is accepted only as JSON or Jolokia. The flags are passed on
		// so those parsers are chosen directly.
		if (NoLineBreaksValidator.isNoLineBreaks(lines)) {
			isParser13JSON = ThreadLineParser13JSON.isJsonDump(lines);
			isParser15Jolokia = ThreadLineParser15Jolokia.isJolokiaDump(lines);
			if (!isParser13JSON && !isParser15Jolokia) {
				s_logger.error("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
				throw new IllegalStateException("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
			}
		}

		try {
			/*
			 * Assume future parse throws an exception, still ThreadDumps needs
			 * to have a one instance of ThreadDump to store the TopData
			 */
			threadDumps.add(threadDump);

			FastThreadParser lineParser = null;
			try {
				lineParser = ParserFactory.chooseRightParser(lines,
						isParser13JSON, isParser15Jolokia);
				s_logger.info(lineParser + " is choosen");
			} catch (IllegalArgumentException e) {
				// Line Parser is null
				/*
				 * This condition means the input is
				 * 
				 * 1) Not a Thread Dump or 2) Thread Dump was not correctly
				 * created by user or 3) Stacktrace was not captured properly or
				 * 4) It is top data
				 */
				if (TopUnixParser.isTopData(lines)) {
					// Returning here still runs the finally block, which removes the empty
					// placeholder, so only the top data remains.
					List<TopData> topDatas = new TopUnixParser().parse(lines);
					threadDumps.addTopDatas(topDatas);
					return threadDumps;
				} else {
					throw ParserFactory.TD_NOT_RECOGNIZED;
				}
			}

			PeekingIterator<String> iterator = Iterators
					.peekingIterator(lines.iterator());

			String currentLine = null;
			while (iterator.hasNext()) {
				currentLine = iterator.next();
				if (!StringUtil.isValid(currentLine)) {
					continue;
				}

				ThreadDump newThreadDump = new NewThreadDumpParser().parse(
						currentLine, iterator);
				if (newThreadDump != null) {
					// An empty previous dump is replaced rather than kept, so a header at the very
					// start leaves no empty entry.
					if (threadDump == null || !threadDump.hasAnyContent()) {
						threadDumps.remove(threadDumps.size() - 1);
					}
					threadDumps.add(newThreadDump);
					threadDump = newThreadDump;
					// Moves past the header, so the line parser gets the first line after it. A
					// header on the last line ends the input.
					if (!iterator.hasNext()) {
						break;
					}
					currentLine = iterator.next();
				}
				try {
					lineParser.parse(currentLine, iterator, threadDump);
					// The same line is also tested for heap stats and top data; parseHeapStats
					// consumes further lines from the shared iterator.
					if (HeapStatsParser.isHeapStatsStart(currentLine)) {
						JVMHeapStats heapStats = HeapStatsParser
								.parseHeapStats(iterator);
						threadDump.setHeapStats(heapStats);
					}
					if (TopUnixParser.isTopDataStart(currentLine)) {
						List<TopData> topDatas = TopUnixParser.parse(
								currentLine, iterator);
						// This Top Data needs to be added to all ThreadDumps
						// TopDatas as the heading of all ThreadDumps might be
						// common.
						threadDumps.addTopDatas(topDatas);
					}
				} catch (Exception e) {
					s_logger.error("Failed to parse: " + currentLine + ", "
							+ ExceptionUtil.getDetails(e));
				}
			}

			// At this point of time, user has not sent any Top Data. See if we
			// have filled it in Parser, then copy it to the threadDumps.
			if (threadDumps.getTopDatas() == null
					&& lineParser.getTopDatas() != null) {
				threadDumps.setTopDatas(lineParser.getTopDatas());
			}
		} catch (Exception e) {
			/*
			 * This condition is satisfied when these events occur; Null Pointer
			 * Exception Not a Thread Dump
			 */
			s_logger.error("Failed to handle the error: "
					+ ExceptionUtil.getDetails(e));
			// Dumps parsed before the failure are returned; the finally block still trims and
			// names them.
			return threadDumps;
		} finally {
			if (threadDump == null || !threadDump.hasAnyContent()) {
				threadDumps.remove(threadDumps.size() - 1);
			}
			setThreadDumpsName(threadDumps, fileName);
		}
		return threadDumps;
	}

	/**
	 * A single dump gets fileName as is; several are first put in time order and then get
	 * "fileName-1", "fileName-2" and so on, in that order.
	 */
	public void setThreadDumpsName(ThreadDumps threadDumps, String fileName) {
		try {
			if (threadDumps == null || threadDumps.size() == 0) {
				return;
			}
			FastThreadComparatorOrchestrator.sortDumspsByTimestamp(threadDumps.getThreadDumps());
			if (threadDumps.size() == 1) {
				threadDumps.get(0).setFileName(fileName);
				return;
			}
			for (int counter = 0; counter < threadDumps.size(); ++counter) {
				threadDumps.get(counter).setFileName(
						fileName + "-" + (counter + 1));
			}
		} catch (Exception e) {
			s_logger.error("Failed to set thread dump names: " + fileName
					+ " - " + ExceptionUtil.getDetails(e));
		}
	}
}
