package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopUnixParser implements TopParser
{
	private static final Logger s_logger = LogManager.getLogger(TopUnixParser.class);
	
	public static final String TOP_HYPHEN = "top - ";
	
	
	/**
	 * True only when the trimmed line starts with "top - "; null gives false.
	 */
	public static boolean isTopDataStart(String currentLine)
	{
		try
		{
			if(currentLine != null && currentLine.trim().startsWith(TOP_HYPHEN))
			{
				return Boolean.TRUE;
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to compute isTopDataStart()" + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Only the first 10 lines are examined, so a "top - " line further down is not detected. Null
	 * or empty content returns false.
	 */
	public static boolean isTopData(List<String> content)
	{
		try
		{
			if(content == null || content.size() == 0)
			{
				return Boolean.FALSE;
			}
			
			int lineCount = Math.min(10, content.size());
			
			for (int counter=0; counter<lineCount; counter++)
			{
				String line = content.get(counter);
				
				if(isTopDataStart(line))
				{
					return Boolean.TRUE; // found top data
				}
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to compute isTopDataStart()" + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}	
	
	@Override
	public List<TopData> parse(List<String> content) 
	{
		// Passing null as the current line makes the loop start from the iterator's first element.
		// content must not be null.
		return parse(null, content.iterator());
	} 
	
	/**
	 * currentLine is a line the caller has already read. It is handled before anything is taken
	 * from the iterator; pass null when there is none. The first exception ends the whole loop,
	 * and the snapshots collected so far are returned.
	 */
	public static List<TopData> parse(String currentLine, Iterator<String> it)
	{
		 List<TopData> topDatas = new ArrayList<TopData>();
		 // Placeholder snapshot, so stats lines that come before any "top - " line still have a
		 // target. It is appended at the end only if the list does not already contain it. This
		 // keeps at least one TopData in the result, even for empty input.
		 TopData topData = new TopData(OSType.LINUX); // let it be equipped for the first time
		 
		 // Column order taken from the latest header row, the one containing "TIME+". While it is
		 // null, task rows are read in the fixed column order.
		 List<TaskElementType> taskHeaderElements = null;
		 
		 try
		 {
			 do
			 {
				 if(currentLine != null)
				 {
					 LineType lineType = computeLineType(currentLine);
					 switch (lineType)
					 {
					 	case FIRST:
					 	{
					 		// A "top - " line starts a new snapshot. It is added to the list
					 		// before its line is parsed, so a header that fails to parse still
					 		// leaves an entry.
					 		topData = new TopData(OSType.LINUX);
					 		
					 		topDatas.add(topData);
					 		
							parseFirstLine(topData, currentLine);
							
							break;
						}
						case LOAD_AVERAGE:
						{
							parseLoadAvg(topData, ParserUtil.plough(currentLine, LOADAVG_COLON, LOADAVG_COLON_LEN));
							
							break;
						}
						case TASKS_STATS:
						{
							parseTaskStats(topData, currentLine);
							
							break;
						}
						case CPU_STATS:
						{
							parseCPUStats(topData, currentLine);
							
							break;
						}
						case MEM_STATS:
						{
							parseMemStats(topData, currentLine);
							
							break;
						}
						case SWAP_STATS:
						{
							parseSwapStats(topData, currentLine);
							
							break;
						}
						case TASK:
						{
							TopTask taskRow = parseTopTask(taskHeaderElements, currentLine);
							
							topData.addTopTask(taskRow);
							
							break;
						}
						case TASK_HEADLINE:
						{
							taskHeaderElements = parseHeaderElements(currentLine);
							break;
						}
						case OTHER:
						{
							break;
						}
						default:
							break;
					}
				 }
				 
				 // Checking hasNext before next handles the last line exactly once and leaves the
				 // loop without NoSuchElementException.
				 if(!it.hasNext())
				 {
					 break;
				 }
				 
				currentLine = it.next();
			 }
			 while(true);
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parse Top Data: " + ExceptionUtil.getDetails(e));
		}
		
		
		if(!topDatas.contains(topData))
		{
			topDatas.add(topData);
		}
		
		return topDatas;
	}
	
	
	public enum LineType
	{
		FIRST,TASKS_STATS, CPU_STATS, MEM_STATS, SWAP_STATS, TASK_HEADLINE, TASK, LOAD_AVERAGE, OTHER; 
	}
	
	public static final int TOP_HYPHEN_LEN = TOP_HYPHEN.length();	
	
	public static final String UP = "up";
	public static final int UP_LEN = UP.length();
	
	public static final String USER = "user";
	
	public static final String LOAD_AVG_COLON = "load average: ";
	public static final int LOAD_AVG_COLON_LEN = LOAD_AVG_COLON.length();
	
	
	public static final String TASKS_COLON = "Tasks: ";
	public static final String THREADS = "Threads";
	public static final String THREADS_COLON = "Threads: ";
	public static final String PROCESSES_COLON = "Processes: ";
	
	public static final String LOADAVG_COLON = "Load Avg:";
	public static final int LOADAVG_COLON_LEN = LOADAVG_COLON.length();
	
	/**
	 * Also covers lines starting "Cpu(s):", which lack the leading "%".
	 */
	public static final String CPU = "Cpu";
	public static final String PERCENTAGE_CPU = "%Cpu";
	public static final String CPU_USAGE = "CPU usage:";
	
	public static final String MEM_COLON = "Mem: ";
	/**
	 * Matched with contains, so a unit label may come first, as in "MiB Mem : ...". The same
	 * applies to SWAP_COLON.
	 */
	public static final String MEM_SPACE_COLON = "Mem : ";
	
	public static final String SWAP_COLON = "Swap: ";
	
	public static final String TIME_PLUS = "TIME+";
	
	public static final String FORMAT = "HH:mm:ss";
	
	public static final String USED = "used";
	
	public static final String BUFFERS = "buffers";
	
	public static final String BUFF_CACHE = "buff/cache";
	
	// parse "top - 20:07:07 up 5 days,  1:25,  8 users,  load average: 0.11, 0.19, 0.18" as a whole line;
	public static void parseFirstLine(TopData topData, String line)
	{
		String timestamp = ParserUtil.plough(line, TOP_HYPHEN, TOP_HYPHEN_LEN, UP);
		topData.setTimestamp(buildCalendar(timestamp.trim()));
		
		// The text between "up" and "user" is split on commas. The last token is the user count;
		// the rest, trimmed and joined by single spaces, form the uptime. "5 days,  1:25,  8"
		// gives 8 users and "5 days 1:25".
		String upTimeAndUsers = ParserUtil.plough(line, UP, UP_LEN, USER);
		String[] upTimeAndUsersTokens = upTimeAndUsers.split(","); // the last is related with the users
		
		String userCountString = upTimeAndUsersTokens[upTimeAndUsersTokens.length-1];
		
		if(StringUtil.isValid(userCountString))
		{
			// This method has no catch, so a non-numeric count throws out of it and ends the loop
			// in parse().
			int users = Integer.valueOf(userCountString.trim());
			
			topData.setUsers(users);
		}
		
		StringBuilder upTime = new StringBuilder();
		
		for(int counter=0; counter<upTimeAndUsersTokens.length-1; counter++)
		{
			if(counter > 0)
			{
				upTime.append(" ");
			}
			
			upTime.append(upTimeAndUsersTokens[counter].trim());
		}
		
		topData.setUpTime(upTime.toString());
		
		String loadAverageString = ParserUtil.plough(line, LOAD_AVG_COLON, LOAD_AVG_COLON_LEN);
		parseLoadAvg(topData, loadAverageString);
	}
	
	/**
	 * Only HH:mm:ss is parsed. The Calendar therefore holds that time of day on SimpleDateFormat's
	 * default date of 1 January 1970, not the capture date. Returns null if parsing fails.
	 */
	public static Calendar buildCalendar(String timestampString)
	{
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(formatter.parse(timestampString));
			
			return cal;
		}
		catch(Exception e)
		{
			s_logger.error("Failed to build calendar object: " + ExceptionUtil.getDetails(e));
			
			return null;
		}
	}
	
	public static void parseLoadAvg(TopData topData, String loadAverageString)
	{
		try
		{
			// Load values are separated by ", ". "0.11, 0.19, 0.18" adds three values in that
			// order. A bad token stops the rest, but earlier values are kept.
			String[] loadAverageTokens = loadAverageString.split(", ");
			
			for (String loadAverageToken : loadAverageTokens)
			{
				// need to know that this is the way "load average: 0.11, 0.19, 0.18" appears.
				topData.addLoadAverage(GCLineParser.getFloatValueOf(loadAverageToken.trim()));
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parse load average: " + loadAverageString+", " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	/**
	 * "Tasks: 230 total,   1 running, ..." sets total 230. Each comma-separated token is matched
	 * against the first TaskType whose text it contains, and the count is the text before that. A
	 * label containing "Threads" marks the snapshot as thread counts.
	 */
	public static void parseTaskStats(TopData topData, String line)
	{
		try
		{
			if(StringUtil.isValid(line))
			{
				String[] allTokens = line.split(":");
				
				if(allTokens[0].contains(THREADS))
				{
					topData.setThreads(Boolean.TRUE);
				}
				
				String[] tokens = allTokens[1].split(",");
				
				List<TaskTypeCount> taskTypeStats = new ArrayList<TaskTypeCount>(tokens.length);
				
				for (String token : tokens)
				{
					token = token.trim();
					
					// for each task type that we know, see if it is part of current token 
					for(TaskType taskType : TaskType.values())
					{
						if(token.contains(taskType.text()))
						{
							String taskCountString = ParserUtil.ploughFromStart(token, taskType.text());
							
							if(StringUtil.isValid(taskCountString))
							{
								int count = Integer.valueOf(taskCountString.trim());
								
								taskTypeStats.add(new TaskTypeCount(taskType, count));
							}
							
							// Only the first matching TaskType counts for each token, so enum
							// order matters when one type's text contains another's.
							break;
						}
					}
				}
				
				topData.setTaskTypesCount(taskTypeStats);
				
				String totalTasksString = ParserUtil.ploughFromStart(allTokens[1].trim(), "total");
				
				if(StringUtil.isValid(totalTasksString))
				{
					int totalTasks = Integer.valueOf(totalTasksString.trim());
					
					topData.setTotalTasks(totalTasks);
				}
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseTaskStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	/**
	 * There are three styles of CPU line: 
	 * 
	 * <li> Style-1: %Cpu(s):  0.5 us,  0.5 sy,  0.0 ni, 99.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st
	 * <li> Style-2: CPU usage: 2.96% user, 1.72% sys, 95.30% idle
	 * <li> Style-3: %Cpu(s): 24.1/5.4    30[|||
	 * 
	 * @param topData
	 * @param line
	 */
	public static void parseCPUStats(TopData topData, String line)
	{
		// Only the text between the first and second colon is parsed. A "/" there marks Style-3,
		// which has its own parser.
		try
		{
			if(StringUtil.isValid(line))
			{
				String[] allTokens = line.split(":");
				String[] tokens = allTokens[1].split(", ");
				
				// Style-3
				if(allTokens[1].contains("/"))
				{
					parseLimitedCPUStats(topData, allTokens[1]);
					
					return;
				}
				
				List<CPUTypeUsage> cpuTypeStats = new ArrayList<CPUTypeUsage>(tokens.length);
				
				for (String token : tokens)
				{
					token = token.trim();
					
					// for each cpu type that we know, see if it is part of current token 
					for(CPUType cpuType : CPUType.values())
					{
						// The first CPUType whose name appears in the token wins, so enum order
						// matters when one name is contained in another.
						if(token.contains(cpuType.toString()))
						{
							// The number ends at "%" for Style-2 ("2.96% user"), otherwise at the
							// first space for Style-1 ("0.5 us").
							int endIndex = token.indexOf("%");
							if(endIndex == -1)
							{
								endIndex = token.indexOf(" ");
							}
							
							String cpuString = token.substring(0, endIndex);
							
							if(StringUtil.isValid(cpuString))
							{
								float cpu = GCLineParser.getFloatValueOf(cpuString);
								
								cpuTypeStats.add(new CPUTypeUsage(cpuType,cpu));
							}
							
							break;
						}
					}
				}
				
				topData.addCpuTypesUsage(cpuTypeStats);
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseCPUStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	/**
	 * "24.1/5.4    30[|||" gives us = 24.1 and sy = 5.4; everything after the first whitespace is
	 * ignored. A malformed value throws to parseCPUStats, which logs it.
	 */
	private static void parseLimitedCPUStats(TopData topData, String tokenString)
	{
		String[] tokens = tokenString.trim().split("[ ]+");
		
		String[] cpuStats = tokens[0].split("/");
		
		List<CPUTypeUsage> cpuTypeStats = new ArrayList<CPUTypeUsage>(2);
		
		cpuTypeStats.add(new CPUTypeUsage(CPUType.us,Float.valueOf(cpuStats[0])));
		cpuTypeStats.add(new CPUTypeUsage(CPUType.sy,Float.valueOf(cpuStats[1])));
		
		topData.addCpuTypesUsage(cpuTypeStats);
	}
	
	/**
	 * Reads the values after the first colon. Fields are separated by ", " or ". ", and each
	 * number ends at a space or "+". For example, "32471552+total" gives 32471552. Both "total,
	 * used, free, buffers" and "total, free, used, buff/cache" orders are accepted. Fewer than
	 * four fields throws, which is logged, and null is returned.
	 */
	private static TotalUsedFree parseTotalUsedFree (String line)
	{
		try
		{
			if(StringUtil.isValid(line))
			{
				String[] allTokens = line.split(":");
				
				String[] tokens = allTokens[1].split(", |\\. ");
				
				String[] totalTokens = tokens[0].trim().split(" |\\+");
				
				// percentage style: "<used percentage>/<total> [..."
				if(totalTokens[0].contains("/"))
				{
					return parsePercentageTotal(line);
				}
				
				// e.g. Mem: 32471552+total,   295296 used, 32176256 free,   665944 buffers
				double total = BytesFormatter.convertToBytes(totalTokens[0]);
				
				double used = 0;
				double free = 0;
				
				// The second field decides the order. If it names "used", free is third; otherwise
				// free is second and used is third.
				if(tokens[1].contains("used"))
				{
					String[] usedTokens = tokens[1].trim().split(" |\\+");
					
					used = BytesFormatter.convertToBytes(usedTokens[0]);
					
					String[] freeTokens = tokens[2].trim().split(" |\\+");
					
					free = BytesFormatter.convertToBytes(freeTokens[0]);
				}
				else
				{
					String[] usedTokens = tokens[2].trim().split(" |\\+");
					
					used = BytesFormatter.convertToBytes(usedTokens[0]);
					
					String[] freeTokens = tokens[1].trim().split(" |\\+");
					free = BytesFormatter.convertToBytes(freeTokens[0]);
				}
				
				double buffCache = 0;
				
				// The fourth field is either buff/cache or buffers; whichever is absent stays 0.
				if(tokens[3].contains(BUFF_CACHE))
				{
					String[] buffCacheTokens = tokens[3].trim().split(" |\\+");
					
					buffCache = BytesFormatter.convertToBytes(buffCacheTokens[0]);
				}
				
				double buffers = 0;
				
				if(tokens[3].contains(BUFFERS))
				{
					String[] buffersTokens = tokens[3].trim().split(" |\\+");
					
					buffers = BytesFormatter.convertToBytes(buffersTokens[0]);
				}
				
				// The unit comes from the label before the colon. In "MiB Mem : 8000.0 total, ..."
				// every value, read as KiB, is multiplied by 1024.
				double bytes = bytes(allTokens[0]);
				
				return new TotalUsedFree(total * bytes, used * bytes, free * bytes, buffCache * bytes, buffers * bytes);
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseMemStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
		}
		
		return null;
	}
	
	/**
	 * The factor from KiB to the label's unit, because BytesFormatter.convertToBytes reads a bare
	 * number as KiB. A label without GiB, MiB or KiB returns 1, so values count as KiB (or carry
	 * their own unit, as in "8000k").
	 */
	private static double bytes(String unitSize)
	{
		try
		{
			if(unitSize.contains("GiB"))
			{
				return 1048576.0d;
			}
			else if(unitSize.contains("MiB"))
			{
				return 1024.0d;
			}
			else if(unitSize.contains("KiB"))
			{
				return 1.0d;
			}
			
			return 1.0d;
		}
		catch(Exception e)
		{
			s_logger.error("Failed to bytes: " + unitSize + ", " + ExceptionUtil.getBriefDetails(e));
			
			return 1.0d;
		}
	}
	
	/**
	 * Parses the whole line again, not the token. Example: "KiB Mem : 25.0/8000000 [||" gives
	 * total = 8000000 × 1024 = 8192000000, used = 25% of total = 2048000000, free = 6144000000. No
	 * buffer figures are produced.
	 */
	public static TotalUsedFree parsePercentageTotal(String line)
	{
		try
		{
			if(StringUtil.isValid(line))
			{
				String[] allTokens = line.split(": ");
				
				String[] numbers = allTokens[1].split(" \\[");
				
				String[] sizes = numbers[0].split("/");
				
				double bytes = bytes(allTokens[0]);
				
				double total = BytesFormatter.convertToBytes(sizes[1]) * bytes;
				
				double used = (Double.parseDouble(sizes[0])/100) * total;
				
				double free  =  total - used;
				
				return new TotalUsedFree(total, used, free);
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parsePercentageTotal: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	/**
	 * Use parseTotalUsedFree to parse the memory stats
	 *  
	 */
	public static void parseMemStats(TopData topData, String line)
	{
		TotalUsedFree memStats = parseTotalUsedFree(line); 
		
		topData.setMemStats(memStats);
	}
	
	public static void parseSwapStats(TopData topData, String line)
	{
		TotalUsedFree swapStats = parseTotalUsedFree(line); 
		
		topData.setSwapStats(swapStats);
	}
	
	/**
	 * Below is the list fields/columns in top command output.
	 * 
	 * <li> <b>PID</b> -- Process Id
	 * <li> <b>USER</b> -- User name of owner of this process.
	 * <li> <b>PR</b> -- Priority of a task/thread.
	 * <li> <b>NI</b> -- Nice value. Negative value means higher priority, whereas positive value Means lower priority. Zero in this field simply means priority will not be adjusted in determining a task's dispatchable priority.
	 * <li> <b>VIRT</b> -- Virtual Memory size in KB.
	 * <li> <b>RES</b> -- Resident size (non-swapped physical memory) a task is using. 
	 * <li> <b>SHR</b> -- Shared Mem size in KB a task is using.
	 * <li> <b>S</b> -- Status of a task. Typical values are D - uninterruptible sleep, R - running, S - sleeping, T - traced or stopped, Z - zombie.
	 * <li> <b>%CPU</b> -- CPU usage.
	 * <li> <b>%MEM</b> -- Memory usage. 
	 * <li> <b>TIME+</b> -- CPU Time (hundredths)
	 * <li> <b>COMMAND</b> -- Command name/line.
	 * 
	 *
	 */
	public enum TaskElementType
	{
		PID, USER, PR, NI, VIRT, RES, SHR, S, CPU("%CPU"), MEM ("%MEM"),TIME ("TIME+"), COMMAND; 
		
		private String text;
		
		TaskElementType()
		{
			this.text = this.name();
		}
		
		TaskElementType(String text)
		{
			this.text = text;
		}
		
		private String getText()
		{
			return text;
		}
	}
	
	/**
	 * Need to return the order of the header elements
	 * 
	 * @param line
	 * @return
	 */
	public static List<TaskElementType> parseHeaderElements (String line)
	{
		// Header tokens must equal a column's text exactly. Tokens that match no TaskElementType
		// are skipped, so the list holds only known columns, in header order.
		try
		{
			List<TaskElementType> headerElements = new ArrayList<TaskElementType>(TaskElementType.values().length);
			
			StringTokenizer tokenizer = new StringTokenizer(line, " ");
			
			while (tokenizer.hasMoreTokens())
			{
				String elementText = tokenizer.nextToken();
				
				for (TaskElementType elementDefinition : TaskElementType.values())
				{
					if(elementText.equals(elementDefinition.getText()))
					{
						headerElements.add(elementDefinition);
						break;
					}
				}
			}
			
			return headerElements;
		}
		catch(Exception e)
		{
			s_logger.error("Exception in parsing Header Elements: " + ExceptionUtil.getDetails(e));
			
			return null;
		}
	}
	
	
	
	/**
	 * need to use the header elements to help parse the details
	 * 
	 * below is one example of a top task line:
	 * 
	 * "12       root      rt   0       0      0      0 S   0.0   0.0   0:44.77 [watchdog/3]"
	 *  
	 * @param headerElements: header elements for the top task row(s)
	 * @param line: top task row
	 * @return: parsed top task entity (serves as a row of the top tasks section)
	 */
	public static TopTask parseTopTask (List<TaskElementType> headerElements, String line)
	{
		// Each header column consumes exactly one token of the row, in header order. COMMAND takes
		// every remaining token, so it has to be the last column. Fields whose column is absent
		// keep their defaults: -1, 0 or null.
		try
		{
			if(StringUtil.isValid(line) == false )
			{
				return null;
			}
			
			if(headerElements == null || headerElements.size() == 0)
			{
				// With no header seen yet, the fixed column order of parseTopTask(String) is
				// assumed.
				return parseTopTask(line); // use the old way of parsing the line
			}
			
			StringTokenizer tokenizer = new StringTokenizer(line, " ");
			
			long pid = -1;
			String user = null;
			String priority = null;
			int nice = 0;
			double virtual = -1;
			double res = -1;
			double share = -1;
			
			TaskType type = null;
			
			float cpu = -1;
			float mem = -1;
			
			String time = null;
			StringBuilder command = null;
			
			for (TaskElementType headerElement : headerElements)
			{
				switch (headerElement)
				{
					case PID:		pid = TopUnixTaskRowParser.parsePid(tokenizer); 		break;
					case USER:		user = TopUnixTaskRowParser.parseUser(tokenizer);		break;
					case PR:		priority = TopUnixTaskRowParser.parsePriority(tokenizer); break;
					case NI:		nice = TopUnixTaskRowParser.parseNice(tokenizer);		break;
					case VIRT:		virtual = TopUnixTaskRowParser.parseVirtual(tokenizer); break;
					case RES:		res = TopUnixTaskRowParser.parseRes(tokenizer);			break;
					case SHR:		share = TopUnixTaskRowParser.parseShare(tokenizer); 	break;
					case S:			type = TopUnixTaskRowParser.parseTaskType(tokenizer);   break;
					case CPU:		cpu = TopUnixTaskRowParser.parseCPU(tokenizer);			break;
					case MEM:		mem = TopUnixTaskRowParser.parseMem(tokenizer);			break;
					case TIME:		time = TopUnixTaskRowParser.parseTime(tokenizer);		break;
					case COMMAND:	command = TopUnixTaskRowParser.parseCommand(tokenizer); break;
					default :
				}
			}
			
			return new TopTask
						(pid, user, priority, 
							nice, virtual, res, share, 
							 type, cpu, mem, 
							  time, command.toString() );
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parse Top Task: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			
			return null;
		}
	}
	
	/**
	 * Fixed column order: PID USER PR NI VIRT RES SHR S %CPU %MEM TIME+ COMMAND.
	 */
	public static TopTask parseTopTask(String line)
	{
		try
		{
			if(StringUtil.isValid(line) == false )
			{
				return null;
			}
			
			StringTokenizer tokenizer = new StringTokenizer(line, " ");
			
			long pid = TopUnixTaskRowParser.parsePid(tokenizer);
			String user = TopUnixTaskRowParser.parseUser(tokenizer);
			
			String priority = TopUnixTaskRowParser.parsePriority(tokenizer);
			int nice = TopUnixTaskRowParser.parseNice(tokenizer);
			
			double virtual = TopUnixTaskRowParser.parseVirtual(tokenizer);
			double res = TopUnixTaskRowParser.parseRes(tokenizer);
			double share = TopUnixTaskRowParser.parseShare(tokenizer);
			
			// Process States
			TaskType type = TopUnixTaskRowParser.parseTaskType(tokenizer);
			
			float cpu = TopUnixTaskRowParser.parseCPU(tokenizer);
			float mem = TopUnixTaskRowParser.parseMem(tokenizer);
			
			String time = TopUnixTaskRowParser.parseTime(tokenizer);
			
			StringBuilder command = TopUnixTaskRowParser.parseCommand(tokenizer);
			
			return new TopTask(pid, user, priority, nice, virtual, res, share, type, cpu, mem, time, command.toString());
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parse Top Task: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			
			return null;
		}
	}
	
	
	
	/**
	 * Classifies a line of top output by its leading keyword; anything unrecognised is treated as a task row.
	 * 
	 * @param line
	 * @return
	 */
	public static LineType computeLineType(String line)
	{
		// The order of checks matters because several use contains rather than startsWith. Any
		// non-blank line that matches nothing is treated as a task row, including unrecognised
		// header or summary lines.
		try
		{
			line = line.trim(); // trims all white spaces from both ends of the string.
			
			if(StringUtil.isValid(line) == false)
			{
				return LineType.OTHER;
			}
			else if(line.startsWith(TOP_HYPHEN))
			{
				return LineType.FIRST;
			}
			else if(line.startsWith(TASKS_COLON) || line.startsWith(THREADS_COLON) || line.startsWith(PROCESSES_COLON))
			{
				return LineType.TASKS_STATS;
			}
			else if(line.startsWith(CPU)||line.startsWith(PERCENTAGE_CPU)||line.startsWith(CPU_USAGE))
			{
				return LineType.CPU_STATS;
			}
			else if(line.contains(MEM_COLON)||line.contains(MEM_SPACE_COLON))
			{
				return LineType.MEM_STATS;
			}
			else if(line.contains(SWAP_COLON))
			{
				return LineType.SWAP_STATS;
			}
			else if(line.contains(TIME_PLUS))
			{
				return LineType.TASK_HEADLINE;
			}
			else if(line.startsWith(LOADAVG_COLON))
			{
				return LineType.LOAD_AVERAGE;
			}
			else
			{
				return LineType.TASK;
			}
		}
		catch(Exception e)
		{
		}
		
		return LineType.OTHER;
	}
}
