/*
 * Picks the line parser for a dump. chooseRightParser first runs dedicated detectors for javacore,
 * GlassFish, JSON and Jolokia input. Otherwise parseLines runs the entity parsers over a window of
 * lines, crediting each line to the first parser that accepts it, and getWinningParser takes the
 * top score. The head window is tried before the tail window. The catch-all parser is the last
 * resort before TD_NOT_RECOGNIZED is thrown.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParserFactory {
	private static final Logger s_logger = LogManager.getLogger(ParserFactory.class);

	/**
	 * List order is the order parseLines offers each line and breaks ties, so an earlier parser
	 * claims a line that a later one would also accept.
	 */
	public static List<FastThreadParser> buildEntityParsers(){
		List<FastThreadParser> parsers = new ArrayList<>();
		parsers.add(new ThreadLineParser1());
		parsers.add(new ThreadLineParser2());
		parsers.add(new ThreadLineParser3());
		parsers.add(new ThreadLineParser4());
		parsers.add(new ThreadLineParser5JRockit());
		parsers.add(new ThreadLineParser6());
		parsers.add(new ThreadLineParser8());
		parsers.add(new ThreadLineParser9());
		parsers.add(new FFormattedThreadLineParser());

		parsers.add(new ThreadLineParser11());
		parsers.add(new ThreadLineParser14ServiceNow());
		return parsers;
	}
	
	/**
	 * Every parser starts at 0. The map keeps the order of buildEntityParsers, so parseLines tries
	 * them in that order and a tie goes to the parser listed first.
	 */
	public static Map<FastThreadParser, Integer> buildWinningParsersMap(){
		List<FastThreadParser> parsers = buildEntityParsers();
		Map<FastThreadParser, Integer> winningParserMap = new LinkedHashMap<>();
		for(FastThreadParser fastThreadParser: parsers){
			winningParserMap.put(fastThreadParser, new Integer(0));
		}
		return winningParserMap;
	}
	
	public static int computeMaxLineLimit() {
		// When AppOffering.isEnterprise() is true the whole input is scanned; otherwise each
		// window is capped at 20000 lines.
		if(AppOffering.isEnterprise()) {
			return Integer.MAX_VALUE;
		}else {
			return TOTAL_LINES_TO_PARSE_DETERMINE_PUBLIC;
		}	
	}
	
	/**
	 * TOTAL_LINES_TO_PARSE_DETERMINE_PUBLIC is a compile-time constant, so its value is already in
	 * place when this earlier field calls computeMaxLineLimit.
	 */
	public static final int TOTAL_LINES_TO_PARSE_DETERMINE = computeMaxLineLimit();
	public static final int TOTAL_LINES_TO_PARSE_DETERMINE_PUBLIC = 20000; 
	public static final int TOTAL_LINES_TO_PARSE_DETERMINE_ENTERPRISE = Integer.MAX_VALUE; 
	public static final int CORE_DUMP_LINES_TO_PARSE = 2000; 
	public static Map<FastThreadParser, Integer> parseLines(List<String> minLines){
		PeekingIterator<String> iterator = Iterators.peekingIterator(minLines.iterator());
		String currentLine = null;
		ThreadDump threadDump = new ThreadDump();
		Map<FastThreadParser, Integer> winningParsers = buildWinningParsersMap();
		Set<FastThreadParser> entityParsers = winningParsers.keySet();
		
		while(iterator.hasNext()){
			boolean isLineParsed = Boolean.FALSE;
			currentLine = iterator.next();
			if(!StringUtil.isValid(currentLine)){
				continue;
			}
			
			// The key set follows map order, and once a parser accepts a line the rest are skipped
			// for that line; a parser that throws is logged and the next one is tried. All parsers
			// share the iterator, so lines they read through it are not offered again.
			for(FastThreadParser parser: entityParsers){
				try{
					isLineParsed = parser.parse(currentLine, iterator, threadDump);
					if(isLineParsed){
						Integer value = winningParsers.get(parser);
						winningParsers.put(parser, ++value);
						break;
					}
				}catch(Exception e){
					s_logger.error("Failed to parse: " + currentLine + ", " + ExceptionUtil.getDetails(e));
				}
			}
		}
		
		return winningParsers;
	}

	public static final IllegalArgumentException TD_NOT_RECOGNIZED = new IllegalArgumentException("Thread dump format not recognized");
	public static FastThreadParser chooseRightParser(List<String> lines, Boolean isParser13JSON, Boolean isParser15Jolokia){
		if(lines == null){
			throw new IllegalArgumentException("Empty content");
		}
		if(isJavaCoreDump(lines)){
			return new ThreadLineParser7JavaCoreDump();
		}else if(ThreadLineParser12GlassFish.isGlassFishThreadDump(lines) ) {
			return new ThreadLineParser12GlassFish();
		}else if((isParser13JSON == Boolean.TRUE)  || ThreadLineParser13JSON.isJsonDump(lines)){
			return new ThreadLineParser13JSON();
		}else if((isParser15Jolokia == Boolean.TRUE) || ThreadLineParser15Jolokia.isJolokiaDump(lines)){
			return new ThreadLineParser15Jolokia();
		}
		FastThreadParser winningParser = null;
		int totalLinesToParse = Math.min(TOTAL_LINES_TO_PARSE_DETERMINE, lines.size());
		List<String> minLines = lines.subList(0, totalLinesToParse);
		Map<FastThreadParser, Integer> winningParsers = parseLines(minLines);
		winningParser = getWinningParser(winningParsers);
		if(winningParser != null){
			return winningParser;
		}
		
		//No parser matched the start of the file, so try the last
		//TOTAL_LINES_TO_PARSE_DETERMINE lines
		int startLine = lines.size() - TOTAL_LINES_TO_PARSE_DETERMINE;
		if(startLine> 0){
			minLines = lines.subList(startLine, lines.size());
			winningParsers = parseLines(minLines);
			winningParser = getWinningParser(winningParsers);
			if(winningParser != null){
				return winningParser;
			}
		}	
		// Both the head window and, when one was tried, the tail window are tested.
		if(isCatchAllParser(lines.subList(0, totalLinesToParse)) || (startLine > 0 && isCatchAllParser(minLines))){
			return new ThreadLineParser10CatchAll();
		}
		// ThreadDumpParserOrchestrator catches this IllegalArgumentException and checks for top
		// data instead.
		throw TD_NOT_RECOGNIZED;
	}
	/**
	 * Any one of these in the first CORE_DUMP_LINES_TO_PARSE lines marks the input as a javacore.
	 */
	public static String[] CORE_DUMP_STRINGS = {
		"TITLE subcomponent dump routine",
		"GPINFO subcomponent dump routine",
		"ENVINFO subcomponent dump routine",
		"NATIVEMEMINFO subcomponent dump routine",
		"MEMINFO subcomponent dump routine",
		"LOCKS subcomponent dump routine",
		"THREADS subcomponent dump routine",
		"SHARED CLASSES subcomponent dump routine",
		"CLASSES subcomponent dump routine",
		"Javadump End section",
	};
	public static final int FIRST_LINE_MATCH_PERCENTAGE = 2;
	public static boolean isJavaCoreDump(List<String> lines){
		int totalLinesToParse = Math.min(CORE_DUMP_LINES_TO_PARSE, lines.size());
	
		int parsedLines = 0;
		for(String line : lines){
			++parsedLines;
			//Only search the first CORE_DUMP_LINES_TO_PARSE lines for the javacore markers
			if(parsedLines > totalLinesToParse){
				return Boolean.FALSE;
			}
			for(String pattern : CORE_DUMP_STRINGS){
				if(line.contains(pattern)){
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Runs the catch-all parser over every non-blank line and reports true when it has counted at
	 * least one first line.
	 */
	public static boolean isCatchAllParser(List<String> minLines){
		PeekingIterator<String> iterator = Iterators.peekingIterator(minLines.iterator());
		String currentLine = null;
		ThreadDump threadDump = new ThreadDump();
		ThreadLineParser10CatchAll catchAllParser = new ThreadLineParser10CatchAll();
		
		while(iterator.hasNext()){
			try{
				currentLine = iterator.next();
				if(!StringUtil.isValid(currentLine)){
					continue;
				}
				catchAllParser.parse(currentLine, iterator, threadDump);
			}catch(Exception e){
				s_logger.error("Failed to parse: " + currentLine + ", " + ExceptionUtil.getDetails(e));
			}
		}
		return (catchAllParser.getNumberOfFirstLines() > 0) ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * The highest count wins. On a tie the parser listed first wins, and when every count is 0
	 * the result is null.
	 */
	private static FastThreadParser getWinningParser(Map<FastThreadParser, Integer> winningParsers) {
		// Starting below 0 lets the first parser be recorded even with a count of 0, which the
		// final check turns into null; with counts 3, 5, 5 the first parser scoring 5 wins.
		int maxCount = -1;
		FastThreadParser winner = null;
		
		Set<FastThreadParser> parsers = winningParsers.keySet();
		Integer count;
		for(FastThreadParser parser : parsers){
			count = winningParsers.get(parser);
			if(count > maxCount){
				maxCount = count;
				winner = parser;
			}
		}
		
		return (maxCount > 0) ? winner:null;
	}
}
