/*
 * Recognises where a new thread dump begins. When a timestamp line comes before a HotSpot header,
 * it builds a ThreadDump that carries that time and the JVM name from the header. parse returns
 * null when the current line starts nothing.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NewThreadDumpParser {
	private static final Logger s_logger = LogManager.getLogger(NewThreadDumpParser.class);
	
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";//2016-09-01 08:50:15
	
	/**
	 * True when the line contains or starts with any known dump header marker; blank lines and
	 * failures give false.
	 */
	public static boolean isNewThreadDumpStart(String line){
		try{
			if(!StringUtil.isValid(line)){
				return Boolean.FALSE;
			}
			return  (
					(line.indexOf("THREAD DUMP START") != -1) 
					|| 	(line.indexOf("Full thread dump") != -1) 
					|| 	(line.indexOf("Full Thread Dump") != -1) 
					|| 	(line.indexOf("FULL THREAD DUMP") != -1) 
					|| 	(line.indexOf("Thread dump triggered") != -1) 
					|| 	(line.indexOf("Attaching to process ID") != -1)
					|| 	(line.indexOf("Dumped this Thread") != -1)
					||  line.startsWith("0SECTION") 	//IBM J9 javacore
					||	line.startsWith("Thread Dump for PID")
					||  line.trim().equals("Thread Dump")
					
					);
		}catch(Exception e){
			s_logger.error("Failed to compute whether new Thread Dump started or not: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	public ThreadDump parse(String currentLine, PeekingIterator<String> iterator){
		try{
			//This puts the Date Stamp on succesive Thread Dumps.
			Calendar timeStamp = parseDate(currentLine);
			String jvmType = null;
			if(timeStamp != null){
				// peek reads the next line without consuming it, so the header stays available to
				// the check below; a timestamp on the last line makes peek throw and parse return
				// null.
				currentLine = iterator.peek();
				jvmType = parseJVMtype(currentLine, iterator);
			}
			
			ThreadDump threadDump = null;
			
			// jvmType is only set after a timestamp, so this branch runs exactly when the line is
			// not a timestamp.
			if((timeStamp == null) && (jvmType == null)){
				//Its a first Thread Dump or it is a single thread Dump.
				if(isNewThreadDumpStart(currentLine)){
					threadDump = new ThreadDump();
				}
				
			}else{
				//This is succesive Thread Dump. Let see if next line says thread dump is about to start.
				String nextLine = iterator.peek();
				if(isNewThreadDumpStart(nextLine)){
					threadDump = new ThreadDump();
					threadDump.setJVMType(jvmType);
					threadDump.setTimestamp(timeStamp);
					// Consumes the header so the caller's next read starts inside the dump.
					iterator.next();
				}
			}
			return threadDump;
		}catch(Exception e){
			s_logger.error("Failed to parse NewThreadDump " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	private static final Pattern PATTERN = Pattern.compile("\\d\\d\\d\\d-\\d\\d-.*");
	public static Calendar parseDate(String currentLine){
		try{
			if(!StringUtil.isValid(currentLine)){
				return null;
			}
			
			// Only lines starting with four digits, a dash, two digits and a dash reach
			// SimpleDateFormat, whose parse reads the leading date and time and ignores trailing
			// text; any failure gives null.
			if(!PATTERN.matcher(currentLine).matches()){
				return null;
			}

			SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
			Date date = format.parse(currentLine);
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			return calendar;
		}catch(Exception e){}
		return null;
	}
	
	public static final String PREFIX = "Full thread dump Java HotSpot(TM) ";
	public String parseJVMtype(String line, PeekingIterator<String> iterator){
		if(!StringUtil.isValid(line)){
			return null;
		}
		if(!line.startsWith(PREFIX)){
			return null;
		}
		// Starts one character before the prefix ends and drops the line's last character, so
		// "Full thread dump Java HotSpot(TM) Server VM:" gives " Server VM".
		return line.substring(PREFIX.length()-1, line.length()-1);
	}
}
