/*
 * Base for thread-dump analyzers. analyze runs the subclass's doAnalyze and logs the elapsed
 * milliseconds whether it succeeds or fails. It turns any failure into a logged error and a null
 * result.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseFastThreadAnalyzer implements FastThreadAnalyzer {
	protected final static Logger s_logger = LogManager.getLogger(BaseFastThreadAnalyzer.class);
	
	@Override
	public Object analyze(ThreadDump threadDump) {
		long beginTime = System.currentTimeMillis();
		try{
			return doAnalyze(threadDump);
		}catch(Throwable t){
			s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(t));
			return null;
		}finally{
			s_logger.info(getClass() + " took: " + (System.currentTimeMillis()  - beginTime) + " (ms)");
		}
	}
	
	public abstract Object doAnalyze(ThreadDump threadDump);
}
