package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser9 extends BaseFastThreadParser
{
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser8.class);

	@Override
	public boolean isFirstLine(String currentLine)
	{
		// example: - "Catalina-utility-1" #46 prio=1 os_prio=31 tid=0x00007f9531027800 nid=0x5103 in Object.wait() [0x00007f95e1d6a000]
		// example: SocketAcceptor[172.18.0.251:2181]" #574 daemon prio=5 os_prio=31 cpu=569.71ms elapsed=38717.97s tid=0x0000000011fd0800 nid=0x8b03 runnable  [0x00001f1a102f9000]
		// example: "Thread-36 conn=172.18.0.251:2181 (0) state=BLOCKED" " #85 daemon prio=5 os_prio=31 cpu=3571.95ms elapsed=64375.11s tid=0x0000000012fd0000 nid=0xd803 in Object.wait()  [0x0000000136f20000]

		if (!StringUtil.isValid(currentLine)) // Can't afford empty line
			return Boolean.FALSE;

		currentLine = currentLine.trim();
		// Accepts only lines that start with a quote, end with a quote or contain "#", and contain
		// none of "prio", "idx", "nid" or "tid".
		return ((currentLine.startsWith(QUOTE)) && (currentLine.endsWith(QUOTE) || currentLine.contains("#")) && !(currentLine.contains("prio") || currentLine.contains("idx") || currentLine.contains("nid") || currentLine.contains("tid")));
	}

	public static final String QUOTE = "\"";

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator)
	{
		FThread thread = new FThread();
		try
		{
			thread.setName(ParserUtil.parseThreadName(currentLine));
			// The id is the name. When name parsing throws, the error is logged and a thread
			// without a name is still returned.
			thread.setThreadId(thread.getName());
		} catch(Exception e)
		{
			s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}
		return thread;
	}
}
