/*
 * Enumerates regular expressions that mark an exception-related stack line, each paired with a
 * message fragment. At class load, all patterns are joined into one alternation string. errorMsg
 * turns a thread into a message; for EXCEPTION and ERROR it appends the class name found in the
 * first matching stack line.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Enum describes the application exception codes.
 *
 */
public enum ExceptionCode {

	/**
	 * String.matches must match the whole line, hence the leading and trailing .*; the bracket is
	 * a character class, so the name must be followed by one of its characters, such as a dot or
	 * an opening parenthesis.
	 */
	EXCEPTION(".*Exception[\\.|\\(].*", SearchWhere.TOP_LINES, " thread is throwing "),
	ERROR(".*Error[\\.|\\(].*", SearchWhere.TOP_LINES, " thread is throwing "),
	ON_EXCPETION(".*\\.onException.*", SearchWhere.TOP_LINES,
			" thread is executing onException() method. This is method is invoked when exception is thrown in the application!"),
	THROWABLE(".*Throwable\\..*", SearchWhere.TOP_LINES, " thread is throwing an error!");

    protected static final Logger s_logger = LogManager.getLogger(ExceptionCode.class);
    
	public static enum SearchWhere {
		TOP_LINES, ANY_WHERE
	}
	
	private String searchText;
	private SearchWhere searchWhere;
	private String errorMsg;
	private static String s_compoundSearchText; 
	
	public static final String DEFAULT_MSG = "an error!";
	public static final String EXCLAMATION = "!"; 
	
	static {
		// Enum constants are built before this block runs, so values() already holds every pattern
		// here.
		s_compoundSearchText = initCompoundSearchText(); 
	}

	ExceptionCode(String searchText, SearchWhere searchWhere, String errorMsg) {
		this.searchText = searchText;
		this.searchWhere = searchWhere;
		this.errorMsg = errorMsg;
	}
	

	public static String initCompoundSearchText(){
		try {
			StringBuilder compoundText = new StringBuilder();
			
			int maxExceptions = values().length;
			for (int counter = 0; counter < maxExceptions; counter++) {
				compoundText.append(values()[counter].searchText);
				
				// avoid last | 
				if (counter != maxExceptions -  1) {
					compoundText.append("|");
				}
				
			} 
			return compoundText.toString();
			
		} catch(Exception e){
			s_logger.error("Failed to initCompoundSearchText: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static String compoundSearchText(){
		return s_compoundSearchText;
	}
	public String searchText() {
		return searchText;
	}

	public SearchWhere searchWhere()  {
		return searchWhere;
	}

	public String errorMsg(FThread fThread) {
		switch (this) {
		case ERROR:
		case EXCEPTION:
			String exceptionName = extractTriggeringClassName(fThread);
			return new StringBuilder(errorMsg).append(exceptionName).toString();
		case ON_EXCPETION:
		case THROWABLE:
		default:
			return errorMsg;
		}
	}

	private String extractTriggeringClassName(FThread fThread) {
		try {
			String matchingStackLine = null;
			// Every stack line is searched here, not only the top three, and the first match wins.
			for (String stackLine : fThread.getStackTrace().getStackLines()) {
				if (stackLine.matches(searchText())) {
					matchingStackLine = stackLine;
					break;
				}
			}

			String className = null;
			if (matchingStackLine != null) {
				className = ThreadUtil.getClassName(matchingStackLine);
				if (StringUtil.isValid(className)) {
					 return new StringBuilder(className).append(EXCLAMATION).toString(); 
				}
			}
			
			// Reached when no line matches or StringUtil rejects the class name; EXCEPTION then
			// yields " thread is throwing an error!".
			return DEFAULT_MSG;
		} catch (Exception e) {
			s_logger.error("Failed in extractTriggeringClassName(): " + ExceptionUtil.getDetails(e));
		}

		return DEFAULT_MSG;
	}

}
