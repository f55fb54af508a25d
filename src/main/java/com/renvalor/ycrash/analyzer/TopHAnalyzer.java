/*
 * Runs TopAnalyzer.buildTaskTable over a list of top snapshots outside any web call. It supplies a
 * ProblemPrinter built with FALSE, a fresh error counter and an empty MockHttpServletRequest. Null
 * or empty input returns null. A failure is logged and the partly filled result is returned.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public class TopHAnalyzer  {
	
	private static final Logger s_logger = LogManager.getLogger(TopHAnalyzer.class); 
	
	public static TopAnalysisResult analyze(List<TopData> topDatas){
		
		TopAnalysisResult result = new TopAnalysisResult();
        AtomicInteger processErrorCounter	= new AtomicInteger(0);

		try {

			// Returning null here, rather than an empty result, is how callers can tell there was
			// no input from a failed analysis.
			if(topDatas == null || topDatas.size() == 0)
				return null;
			
			TopAnalyzer.buildTaskTable(result, topDatas, null, new ProblemPrinter(Boolean.FALSE), processErrorCounter, new MockHttpServletRequest());
				
		} catch (Exception e) {

			s_logger.error("Failed to analyze topDatas: " + ExceptionUtil.getDetails(e));
		}
		
		return result;
	}
}
