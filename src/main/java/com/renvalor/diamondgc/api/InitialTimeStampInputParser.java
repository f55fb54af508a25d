/*
 * Reads the optional "initialTimestamp" request parameter, turns it into a GCEventCalendar marked
 * ABSOLUTE with its trailing zone offset, and rebuilds the same parameter as a URL-encoded query
 * fragment for share links.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitialTimeStampInputParser {
	private final static Logger s_logger = LogManager.getLogger(InitialTimeStampInputParser.class);
	public static final String INITIAL_TIMESTAMP = "initialTimestamp";
	public static final String INVALID_INITIAL_TIMESTAMP = "initialTimestamp is not in correct format: ";
	// Format: 2017-12-25T10:00:00.000-0700
	public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	
	/**
	 * A missing parameter gives null and a malformed one throws IllegalArgumentException with the
	 * expected format. Any other failure also gives null. The container has already URL-decoded
	 * the value.
	 */
	public static GCEventCalendar parse(HttpServletRequest request){
		String iTimeStampString = "";
		try {
			iTimeStampString = request.getParameter(INITIAL_TIMESTAMP);
			if(StringUtil.isValid(iTimeStampString) == false) {
				return null;
			}
			return createCalendar(iTimeStampString);
		}catch(IllegalArgumentException e) {
			s_logger.error("IllegalArgumentException: " + e.getMessage());
			throw new IllegalArgumentException(INVALID_INITIAL_TIMESTAMP + iTimeStampString + " " + "It should be of format: 2017-12-25T10:00:00.000-0700");
		}catch(Exception e) {
			return null;
		}
	}
	
	public static GCEventCalendar createCalendar(String timestampString){
		try {
			//Format: 2017-12-25T10:00:00.000-0700
			
			SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
	        Calendar cal = Calendar.getInstance();
	        
		    // Create the calendar from date & time
	        cal.setTime(formatter.parse(timestampString));
	        // Trailing zone offset, e.g. -0700
	        String timeZoneStr = timestampString.substring(timestampString.length() - 5);
	        
	        cal.getTime();
	        
	        return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, timeZoneStr);
		}catch(Exception e){
			s_logger.error("Failed to create Calendar Object: " + ExceptionUtil.getDetails(e));
			// Any failure, including a ParseException from text that does not match the pattern,
			// becomes an IllegalArgumentException so that parse can turn it into the error
			// message.
			throw new IllegalArgumentException(timestampString + " is invalid Time. It should be of format: 2017-12-25T10:00:00.000-0700");
		}
	}
	
	public static String buildURLSuffix(HttpServletRequest request){
		try {
			if(request == null) return "";
			String initialTimeStampString = request.getParameter(INITIAL_TIMESTAMP);
			
			StringBuilder suffix = new StringBuilder();
			
			// For example, "2017-12-25T10:00:00.000-0700" becomes
			// "initialTimestamp=2017-12-25T10%3A00%3A00.000-0700"; a missing parameter or a null
			// request gives "", and the caller adds the leading "&".
			if(StringUtil.isValid(initialTimeStampString)){
				suffix
				.append(INITIAL_TIMESTAMP)
				.append("=")
				.append(URLEncoder.encode(initialTimeStampString, "UTF-8"));
			}
			
			return suffix.toString();
			
		}catch(Exception e){
			s_logger.error("Failed to buildURLSuffix: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
}
