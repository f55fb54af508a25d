/*
 * Turns a list of HP-format GC log lines into a GCLog of GC events. Each line is classed by its
 * marker. A "<GCH: " header line supplies the command-line flags and the absolute start time. Each
 * "<GC: " line is split on spaces into fixed-position fields for event type, timestamp, eden,
 * survivor, old and perm sizes, and pause times. The start time found in a header is passed to
 * every later GC line so its timestamp can be resolved, which means a header must come before the
 * GC lines that need it. A line that fails is logged and skipped without stopping the run.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HPGCParser 
{
	private static final Logger s_logger = LogManager.getLogger(IBMGCParser.class);

    /**
     * Kind of a log line as decided by whatTypeOfLogLine; parse ignores OTHER lines.
     */
    public enum LogLineType
    {
    	GCH,
    	GC,
    	OTHER;
    }

    /**
     * Standard IDE Constructor
     */
    public HPGCParser()
    {
        super();
    }

    /**
     * Checks the first 300 lines for both a GCH header and a GC line.
     */
    public static boolean isHPGCLog(List<String> lines)
    {
        try
        {
            if(lines == null || lines.size() == 0)
            {
                return Boolean.FALSE;
            }

            // Only the first 300 lines are scanned. Both markers must appear in that window, on
            // the same line or on different ones, and the loop returns as soon as both have been
            // seen. A null line makes contains throw, and the catch turns that into false.
            int investigationLineCount = Math.min(lines.size(), 300);
            boolean isGCH = Boolean.FALSE;
            boolean isGC = Boolean.FALSE;
            for (int counter = 0; counter < investigationLineCount; counter++) 
            {
                String line = lines.get(counter);
                if(line.contains("<GCH: ")) {
                	isGCH = Boolean.TRUE;
                }
                if(line.contains("<GC: ")) {
                	isGC = Boolean.TRUE;
                }
                
                if(isGCH && isGC) {
                	return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
        catch(Exception e)
        {
            s_logger.error("Failed in isHPGCLog method: " + ExceptionUtil.getBriefDetails(e));
            return Boolean.FALSE;
        }

    }

    /**
     * Returns null, not an empty log, for a null or empty list. Flags and start time are each
     * taken from the first header line that yields them. A header whose value fails to parse
     * leaves the variable null, so the next header is tried.
     */
    public GCLog parse(List<String> lines, OtherParameters oParams)
    {
        if (lines == null || lines.size() == 0)
        {
            return null;
        }

        GCLog gcLog = new GCLog();
        gcLog.setOParams(oParams);
        gcLog.setParserType(GCParserType.HPGCParser);

        Iterator<String> iterator = lines.iterator();
        String currentLine = null;
        GCEventCalendar startTime = null;
        CommandLineFlags cmdLineFlags = null;
        while (iterator.hasNext())
        {
            try
            {
                currentLine = iterator.next();
                LogLineType type = whatTypeOfLogLine(currentLine);
                switch(type) {
	                case GCH: 
	                	if(cmdLineFlags == null) {
	                		cmdLineFlags = parseCommandLineFlags(currentLine);
	                		if(cmdLineFlags != null) {
	                			gcLog.setCommandLineFlags(cmdLineFlags);
	                		}
	                	}
	                	if(startTime == null) {
		                	startTime = parseStartTime(currentLine);
	                	}
	                    break;
	                case GC: 
	                	// GC lines seen before any usable header pass a null startTime to the
	                	// timestamp parser.
	                	parseGCLine(currentLine, gcLog, startTime);
	                    break;
	                case OTHER:	
	                	break;
                }
            }
            catch (Exception e)
            {
                // Catching per line keeps one bad line from ending the loop.
                s_logger.error("Failed to parse the log line: " + currentLine+ ", because of: " + ExceptionUtil.getBriefDetails(e));
            }
        }

        return gcLog;
    }

    
    public static final String JAVA_CMD_LINE_OPTIONS = "javaCmdLineOptions=\"";
    public static final int JAVA_CMD_LINE_OPTIONS_LEN = JAVA_CMD_LINE_OPTIONS.length();
    public static final String END_TEXT = "\" >";
    /**
     * Returns the raw text that ParserUtil.plough finds after javaCmdLineOptions=" and before
     * END_TEXT, wrapped unparsed in CommandLineFlags. Returns null when plough returns null or
     * throws.
     */
    private CommandLineFlags parseCommandLineFlags(String currentLine) {
        try
        {
            String cmdLineText = ParserUtil.plough(currentLine, JAVA_CMD_LINE_OPTIONS, JAVA_CMD_LINE_OPTIONS_LEN, END_TEXT);
            if(cmdLineText == null) {
            	return null;
            }
           
            CommandLineFlags cmdLineFlags = new CommandLineFlags();
            cmdLineFlags.setRawString(cmdLineText);
            return cmdLineFlags;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to parseStartTime: " + currentLine+ ", because of: " + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }


    /**
     * Example: <GCH: starttime="Fri Nov 04 09:07:37 EDT 2016" javaCmdLineOptions="-Xmx4096M -Xms4096M -Xloggc:gc__Fri_Nov_04_09-07-37_2016.log -XX:+UseG1GC -XX:MaxGCPauseMillis=200 -XX:+UseStringDeduplication -Xss256k" gcType="G1" >
     */
    public static final String START_TIME = "starttime=\"";
    public static final int START_TIME_LEN = START_TIME.length();
    public static final String END_TIME = "\"";
    public static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss";
    public static final int DATE_FORMAT_LEN = DATE_FORMAT.length();
    private GCEventCalendar parseStartTime(String currentLine)
    {
        try
        {
        	
            String dateText = ParserUtil.plough(currentLine, START_TIME, START_TIME_LEN, END_TIME);
            if(dateText == null) {
            	return null;
            }
           
            // A new formatter is made on each call. The English locale lets day and month names
            // such as "Fri" and "Nov" match whatever the default locale is.
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT + " zzz yyyy", Locale.ENGLISH);
            // parse reads the whole "EEE MMM dd HH:mm:ss zzz yyyy" text, so the zone and year
            // reach the calendar, which takes the zone that was parsed.
            Date date = formatter.parse(dateText);
            Calendar cal = Calendar.getInstance(formatter.getTimeZone()); // creates calendar
            cal.setTime(date); // sets calendar time/date
            // DATE_FORMAT is 19 characters long, so this takes characters 19 to 22 of the date
            // text. For "Fri Nov 04 09:07:37 EDT 2016" that is " EDT", including the space before
            // the zone. A text shorter than 23 characters throws here, and the method returns
            // null.
            String timeZone = dateText.substring(DATE_FORMAT_LEN, DATE_FORMAT_LEN+4);
            return new GCEventCalendar(cal, GCEventDateFormat.ABSOLUTE, timeZone);
        }
        catch(Exception e)
        {
            s_logger.error("Failed to parseStartTime: " + currentLine+ ", because of: " + ExceptionUtil.getBriefDetails(e));
            return null;
        }

    }


    
    /**
     * Builds one GCEvent from a "<GC: " line and adds it to gcLog only if GCEvent.isValidEvent
     * accepts it. Any exception while filling fields is logged, and the check still runs on
     * whatever was set before the failure.
     */
    public static void parseGCLine(String currentLine, GCLog gcLog, GCEventCalendar startTime)
    {
        GCEvent gcEvent = new GCEvent();
        try
        {
        	int index = currentLine.indexOf(START_GC_COLON_SPACE);
        	if(index == -1) {
        		// this line does not belong this
        		return;
        	}
        	int startIndex = index + START_GC_COLON_SPACE_LEN;
        	String trimmedLine = currentLine.substring(startIndex);
            // fields after "<GC: " are separated by one or more spaces
            String elements[] = trimmedLine.split("[ ]+");
            // Field positions after the marker: 0 is the event type and 2 the timestamp. Fields 6
            // to 11 are eden before, after and capacity, then survivor before, after and capacity.
            // Fields 12 to 14 are old and 15 to 17 are perm, each as before, after and capacity.
            // Field 18 is stop-the-world time and 19 is total time. Fewer than 20 fields causes an
            // index exception that ends filling at that point.
            gcEvent.setGcEventType(parseEventType(elements[0]));
            gcEvent.setWhen(UniversalTimestampParser.hpTimestamp(elements[2], gcLog, startTime));
            gcEvent.setYoungGenSize(parseYoungGenSize(elements[6], elements[7], elements[8], elements[9], elements[10], elements[11]));
            gcEvent.setOldGenSize(parseGenSize(elements[12], elements[13], elements[14]));
            gcEvent.setPermGenSize(parseGenSize(elements[15], elements[16], elements[17]));
            gcEvent.setGcTime(parseGCTime(elements[18], elements[19]));

            // lastly, make this heap size calculation
            gcEvent.saveOverallHeapSize();
        }
        catch(Exception e)
        {
            s_logger.error("Failed to parse GC Line: " + currentLine + ". Because: " + ExceptionUtil.getDetails(e));
        }

        if(GCEvent.isValidEvent(gcEvent))
        {
            gcLog.addGCEvent(gcEvent);
        }
    }

    /**
     * Any field containing "1" gives YOUNG, and that test comes first, so "12" is YOUNG. Anything
     * else gives FULL, including a field with neither digit and a null field, whose exception is
     * logged.
     */
    public static GCEventType parseEventType(String element)
    {
        try
        {
            if(element.contains("1")) 
            {
                return GCEventType.YOUNG;
            }
            else if(element.contains("2")) 
            {
                return GCEventType.FULL;
            }

        }
        catch(Exception e)
        {
            s_logger.error("Failed to parseEventType: " + element + ". Because: " + ExceptionUtil.getDetails(e));
        }
        return GCEventType.FULL;
    }
    
    /**
     * Converts the given string into KB format assuming the input is in bytes
     * @param size
     * @return long value in KB
     */
    public static long convertToKB(String size) {
    	// Single-string calls resolve here rather than to the varargs form, because Java prefers
    	// the non-varargs overload.
    	return (long) Math.round(BytesFormatter.convertToKB(size, BytesFormatter.Format.b));
    }
    
    /**
     * Adds up the all the sizes in bytes and converts to KB
     * @param sizes String[] values in bytes
     * @return long value in KB
     */
    public static long convertToKB(String...sizes) {
    	// Sizes are summed as bytes before converting, so rounding to KB happens once on the
    	// total. A non-numeric string makes Long.valueOf throw NumberFormatException out to the
    	// caller.
    	long total = 0;
    	for(String size:sizes) {
    		total = total + Long.valueOf(size);
    	}
    	return (long) Math.round(BytesFormatter.convertToKB(total, BytesFormatter.Format.b));
    }
    
	/**
	 * @param edenBefore
	 * @param edenAfter
	 * @param edenCapacity
	 * @param survivorBefore
	 * @param survivorAfter
	 * @param survivorCapacity
	 * @return young generation size combined from eden and survivor details
	 */
	private static EventHeapSize parseYoungGenSize(String edenBefore, String edenAfter, String edenCapacity, String survivorBefore, String survivorAfter, String survivorCapacity)
    {
        try
        {
            // Eden and survivor are added pairwise, so the young before, after and capacity values
            // each cover both spaces. For example, eden 2048 and survivor 1024 bytes give 3072
            // bytes, which is then converted to KB once.
            long startSize = convertToKB(edenBefore, survivorBefore);
            long endSize = convertToKB(edenAfter, survivorAfter);
            long overallSize = convertToKB(edenCapacity, survivorCapacity);
            return new EventHeapSize(startSize, endSize, overallSize);
        }
        catch(Exception e)
        {
            s_logger.error("Failed to parseGenSize: " + ExceptionUtil.getDetails(e));
            // On any failure the event gets a null young size; the line is not dropped here.
            return null;
        }
    }

    /**
     * Arguments arrive in line order, pause time first and total second. GCTime is built from the
     * total, and the stop-the-world time is set afterwards. If either number fails to parse, the
     * method returns null.
     */
    private static GCTime parseGCTime(String stwTime, String totalTime)
    {
        try
        {
            GCTime gcTime = new GCTime(Float.valueOf(totalTime));
            gcTime.setSTWTime(Float.valueOf(stwTime));
            return gcTime;
        }
        catch(Exception e)
        {
            s_logger.error("Failed to parseGCTime: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    private static EventHeapSize parseGenSize(String before, String after, String capacity)
    {
        try
        {
            // Each of the three values is converted on its own, but one bad value returns null for
            // the whole generation.
            return new EventHeapSize(convertToKB(before), convertToKB(after), convertToKB(capacity));
        }
        catch(Exception e)
        {
            s_logger.error("Failed to parseGenSize: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static final String START_GCH_COLON_SPACE = "<GCH: ";
    public static final String START_GC_COLON_SPACE = "<GC: ";
    public static final int START_GC_COLON_SPACE_LEN = START_GC_COLON_SPACE.length();

	/**
	 * A line that StringUtil.isValid rejects counts as OTHER. The header marker is tested first.
	 * Since "<GCH: " does not contain "<GC: ", the order matters only for a line holding both
	 * markers, which counts as a header.
	 */
	private LogLineType whatTypeOfLogLine(String currentLine) {
		if(!StringUtil.isValid(currentLine)) {
			return LogLineType.OTHER;
		}
		
		if(currentLine.contains(START_GCH_COLON_SPACE)) {
			return LogLineType.GCH;
		}
		
		if(currentLine.contains(START_GC_COLON_SPACE)) {
			return LogLineType.GC;
		}
		
		return LogLineType.OTHER;
	}

}
