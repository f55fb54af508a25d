/*
 * Recognises and parses thread header lines carrying a " [priority=" or " [maxprio=" marker.
 * isFirstLine accepts any line containing either marker. parseFirstLine treats the text before the
 * marker as the name, reuses that name as the thread id, reads the priority up to the next comma
 * and takes the daemon flag from ParserUtil.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser8 extends BaseFastThreadParser
{
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser8.class);
	
	@Override
	public boolean isFirstLine(String currentLine)
	{
		return ((currentLine.indexOf(PRIORITY) != -1) ||(currentLine.indexOf(MAX_PRIORITY) != -1));
	}

	public static final String PRIORITY = " [priority=";
	public static final int PRIORITY_LEN = PRIORITY.length();
	public static final String MAX_PRIORITY = " [maxprio=";
	public static final int MAX_PRIORITY_LEN = MAX_PRIORITY.length();
	public static final String STATE = " state=";
	public static final int STATE_LEN = STATE.length();

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator)
	{
		FThread thread = new FThread();
		try
		{
			int priorityIndex = 0;
			// " [priority=" is tried first, and " [maxprio=" only when it is absent; for "Worker
			// [priority=5, isDaemon:false]" the name is "Worker" and the priority "5".
			int nameEndIndex = currentLine.indexOf(PRIORITY);
			if (nameEndIndex == -1) {
				nameEndIndex = currentLine.indexOf(MAX_PRIORITY);
				priorityIndex = nameEndIndex + MAX_PRIORITY_LEN; // Can either do this or, Include "maxprio" in priority
			} else {
				priorityIndex = nameEndIndex + PRIORITY_LEN; // Can either do this or, Include "maxprio" in priority
			}
			if (nameEndIndex == -1) {
				return null; // This should never happen
			}

			thread.setName(currentLine.substring(0, nameEndIndex));
			thread.setThreadId(thread.getName());

			// With no comma after the priority, indexOf gives -1 and substring throws; the catch
			// logs it, and the returned thread keeps its name and id but has no priority or daemon
			// flag.
			int priorityEndIndex = currentLine.indexOf(",", priorityIndex);
			String priority = currentLine.substring(priorityIndex, priorityEndIndex);
			thread.setPriority(priority);
			thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));
		} catch(Exception e)
		{
			s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}
		return thread;
	}
}
