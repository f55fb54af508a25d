/*
 * Reads the columns of one top task row from a StringTokenizer that the caller shares across
 * calls, each reader taking one token except the command reader, which takes the rest of the line.
 * The caller invokes them in the order of the header columns, so that call order alone decides
 * which token lands in which field. Each reader catches its own failure, logs it and returns a
 * fallback value, so one bad column does not abort the row.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TaskType;

import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopUnixTaskRowParser
{
	private static final Logger s_logger = LogManager.getLogger(TopUnixTaskRowParser.class);
	
	/**
	 * A token that is not a number is still consumed before the parse fails, so later columns stay
	 * aligned and the pid becomes -1; if the row has run out of tokens, this and every later
	 * reader falls back.
	 */
	protected static long parsePid(StringTokenizer tokenizer)
	{
		try
		{
			return Long.parseLong(tokenizer.nextToken());
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parsePid: " + ExceptionUtil.getDetails(e));
			
			return -1;
		}
	}
	
	protected static String parseUser(StringTokenizer tokenizer)
	{
		try
		{
			return tokenizer.nextToken(); // no token means no user (-> null)
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseUser: " + ExceptionUtil.getDetails(e));
			
			return null;
		}
	}
	
	protected static String parsePriority(StringTokenizer tokenizer)
	{
		try
		{
			return tokenizer.nextToken();
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parsePriority: " + ExceptionUtil.getDetails(e));
			
			return null;
		}
	}
	
	/**
	 * The fallback of 0 looks the same as a real nice value of zero.
	 */
	protected static int parseNice(StringTokenizer tokenizer)
	{
		try
		{
			return Integer.parseInt(tokenizer.nextToken());
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseNice: " + ExceptionUtil.getDetails(e));
			
			return 0;
		}
	}
	
	/**
	 * VIRT, RES and SHR share the same conversion and the same -1 fallback, so a failed size can
	 * be told apart from a zero size.
	 */
	protected static double parseVirtual(StringTokenizer tokenizer)
	{
		try
		{
			return BytesFormatter.convertToBytes(tokenizer.nextToken());
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseVirtual: " + ExceptionUtil.getDetails(e));
			return -1;
		}
	}
	
	protected static double parseRes(StringTokenizer tokenizer)
	{
		try
		{
			return BytesFormatter.convertToBytes(tokenizer.nextToken());
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseRes: " + ExceptionUtil.getDetails(e));
			return -1;
		}
	}
	
	protected static double parseShare(StringTokenizer tokenizer)
	{
		try
		{
			return BytesFormatter.convertToBytes(tokenizer.nextToken());
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseShare: " + ExceptionUtil.getDetails(e));
			return -1;
		}
	}
	
	// Process States
	protected static TaskType parseTaskType(StringTokenizer tokenizer)
	{
		try
		{
			return TaskType.fromCode(tokenizer.nextToken());
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseTaskType: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	protected static float parseCPU(StringTokenizer tokenizer)
	{
		try
		{
			return GCLineParser.getFloatValueOf(tokenizer.nextToken());
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseCPU: " + ExceptionUtil.getDetails(e));
			return -1.0f;
		}
	}
	
	protected static float parseMem(StringTokenizer tokenizer)
	{
		try
		{
			return GCLineParser.getFloatValueOf(tokenizer.nextToken());
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseMem: " + ExceptionUtil.getDetails(e));
			return -1.0f;
		}
	}
	
	protected static String parseTime(StringTokenizer tokenizer)
	{
		try
		{
			return tokenizer.nextToken();
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseTime: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Must be the last reader called, because it drains every remaining token.
	 */
	protected static StringBuilder parseCommand(StringTokenizer tokenizer)
	{
		try
		{
			boolean isFirstSegment = Boolean.TRUE;
			StringBuilder command = new StringBuilder();
			
			// Tokens are rejoined with one space, so runs of spaces collapse: "java  -jar app"
			// becomes "java -jar app". A row with no tokens left yields an empty builder.
			while(tokenizer.hasMoreElements())
			{
				if (!isFirstSegment) 
				{
					command.append(" ");
				}
				
				command.append(tokenizer.nextToken());
				
				isFirstSegment = Boolean.FALSE;
			}
			
			return command;
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseCommand: " + ExceptionUtil.getDetails(e));
			
			return null;
		}
	}
}
