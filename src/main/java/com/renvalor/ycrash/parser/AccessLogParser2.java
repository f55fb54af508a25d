/*
 * Parses an access log whose format is detected rather than declared. parse asks
 * AccessLogFormatFinder for the element sequence. parseLogLine then splits each line with
 * splitToTokens and lets each element write its token, by position, into a new line object. The
 * format finder uses the same splitToTokens, so detection and parsing see identical tokens.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.accesslog.AccessLog2;
import com.renvalor.ycrash.entity.accesslog.AccessLogElement;
import com.renvalor.ycrash.entity.accesslog.AccessLogLine;
import com.renvalor.ycrash.entity.accesslog.AccessLogLine2;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessLogParser2 {
	
	private static final Logger s_logger = LogManager.getLogger(AccessLogParser2.class);

	//arrow marks are dropped from the tokens
	public static final String ARROW_MARK = "->";
	
	/**
	 * Lines that cannot be split or mapped are skipped, so the result can hold fewer lines than
	 * the content. Null or empty content, an undetected format or an exception give null.
	 */
	public static AccessLog2 parse(List<String>content) {
		try {
			
			if(content == null || content.size() == 0) {
				s_logger.error("Access log contents are empty!");
				return null;
			}
			
			AccessLogElement[] accessLogElements = AccessLogFormatFinder.find(content);
			if(accessLogElements == null) {
				s_logger.error("Unable to detect access log format! Access Log will not be parsed");
				return null;
			}
			
			AccessLog2 accessLog = new AccessLog2();
			for (String rawLogLine : content) {
				AccessLogLine2 parsedLogLine = parseLogLine(rawLogLine, accessLogElements);
				if(parsedLogLine != null) {
					accessLog.addLogLine(parsedLogLine);
				}
			}
			return accessLog;
		} catch (Exception e) {
			s_logger.error("Failed to parse access log: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * 
	 * @param rawLogLine
	 * @param accessLogElements
	 * @return
	 */
	public static AccessLogLine2 parseLogLine(String rawLogLine, AccessLogElement [] accessLogElements) {
		
		// Tokens map to elements by position. Extra tokens are ignored, while too few raise an
		// index error that is logged and turns the line into null.
		try {
			
			List<String> rawTokens = AccessLogParser2.splitToTokens(rawLogLine);
			
			//log line is not valid
			if(rawTokens == null) {
				return null;
			}
			
			int counter = 0;
			// an AccessLogLine, so that AccessLogAnalyzer can read the line
			AccessLogLine2 accessLogLine = new AccessLogLine();
			for (AccessLogElement accessLogElement : accessLogElements) {
				//set the content in access log
				String rawToken = rawTokens.get(counter++);
				accessLogElement.setContent(accessLogLine, rawToken);				
			}
			return accessLogLine;
		} catch (Exception e) {
			s_logger.error("Failed to map log line: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}


	/**
	 * Helper method that splits log line to tokens
	 * 
	 * @param logLine raw log line
	 * @return splits line to tokens
	 */
	public static List<String> splitToTokens(String logLine) {
		
		// Blank lines give null, which parseLogLine treats as an invalid line.
		if(! StringUtil.isValid(logLine) ) {
			return null;
		}
		
		try {
									
			List<String> tokens = new ArrayList<String>();
			
			int startPointer = 0;
			int pointer = -1;
			int logLineLength = logLine.length();
			boolean isSpecialWord = Boolean.FALSE;
			char closingChar = '"';
			
			// A '"' or '[' outside a group opens a group, which the matching '"' or ']' closes.
			// Spaces outside a group end a token, so a "b c" [d e] gives "a", "b c" and "d e".
			// After a space the start stays on that space, and addToken's trim removes it.
			while(++pointer < logLineLength) {
				
				if( !isSpecialWord && ((logLine.charAt(pointer) == '"') || (logLine.charAt(pointer) == '['))) {					
					isSpecialWord = Boolean.TRUE;
					closingChar = (logLine.charAt(pointer) == '[') ? ']' : '"';
					startPointer = pointer + 1;
				} else if( isSpecialWord && (logLine.charAt(pointer) == closingChar)) {
					
					isSpecialWord = Boolean.FALSE;
					addToken(tokens, logLine, startPointer, pointer);
					
					startPointer = pointer + 1;
				} else if( (!isSpecialWord && (logLine.charAt(pointer) == ' '))) {

					addToken(tokens, logLine, startPointer, pointer);
					
					startPointer = pointer;
				}
			}
			
			//last index
			if(pointer <= logLineLength) {
				// The loop always leaves pointer equal to the length, so the remaining tail is
				// always offered to addToken.
				addToken(tokens, logLine, startPointer, pointer);
			}
	
			return tokens;
		} catch (Exception e) {
			s_logger.error("Failed to split in to tokens: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	

	/**
	 * Substrings that are blank after trimming, and the arrow mark, are never added.
	 */
	private static void addToken(List<String> tokens, String logLine, int startPointer, int endPointer) {
		try {
			String token = logLine.substring(startPointer, endPointer);
			if(! StringUtil.isValid(token) ) {
				return;
			}
			
			String trimmedToken = token.trim();
			if(! StringUtil.isValid(trimmedToken) ) {
				return;
			}
			
			if(ARROW_MARK.equals(trimmedToken)) {
				return;
			}
			
			tokens.add(trimmedToken);
		} catch (Exception e) {
			s_logger.error("Failed to addToken: " + ExceptionUtil.getDetails(e));
		}
	}

}
