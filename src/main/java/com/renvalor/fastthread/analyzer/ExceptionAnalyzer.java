/*
 * Tags each thread whose top stack lines look like exception handling with an ExceptionCode.
 * doAnalyze passes the dump's threads to filterThreads, which scans up to MAX_LINES_TO_SCAN lines
 * per thread. filterThreads asks isExceptionCodeMatch to test each line against the enum's regular
 * expressions. A failure inside doAnalyze is logged and yields null, as does a null or empty
 * thread list.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExceptionAnalyzer  extends BaseFastThreadAnalyzer{

	/**
	 * Lines are counted from 1, so with a value of 3 the first three stack lines are tested and
	 * reaching the fourth ends the scan.
	 */
	public static final int MAX_LINES_TO_SCAN = 3;  
	
	
	@Override
	public Map<FThread, ExceptionCode> doAnalyze(ThreadDump threadDump){
		try {
			AnalysisResult aResult = new AnalysisResult();
			aResult.setThreadDump(threadDump);
			
			return filterThreads(threadDump.getThreads());
		} catch(Exception e) {
			s_logger.error("Failed to doAnalyze(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	
	
	 /**
     * Classifies exception threads. 
     * 
     * @return a Map containing a thread object and its matching exception code. 
     */ 
    protected static Map<FThread, ExceptionCode> filterThreads(List<FThread> inputThreads) {
    	if ((inputThreads == null)  || (inputThreads.size() == 0)) {
    		return null;
    	}
    	
    	Map<FThread, ExceptionCode> filteredThreads = new HashMap<FThread, ExceptionCode>(inputThreads.size()); 
    	for (FThread thread : inputThreads) {
    		// Each thread has its own try, so a thread without a stack trace is logged and skipped
    		// while the remaining threads are still scanned.
    		try { 
	            List<String> stack = thread.getStackTrace().getStackLines(); 
	            
	            int lineCounter = 0; 
	            for (String stackLine : stack) {
	            	lineCounter++; 
	            	
	            	 if (lineCounter > MAX_LINES_TO_SCAN){ 
	                     break;
	            	 }
	            	 
	            	 ExceptionCode eCode = isExceptionCodeMatch(stackLine, lineCounter);
	            	 if (eCode != null) {
        				 // Only the first matching line counts, and threads with no match are left
        				 // out of the map.
        				 filteredThreads.put(thread, eCode);
        				 break; 
        			 }
	            }
    		} catch(Exception e) {
				s_logger.error("Failed in filterThreads(): " + ExceptionUtil.getDetails(e));
			}
        } 
        
        return filteredThreads;
    }
	
    
    private static ExceptionCode isExceptionCodeMatch(String stackLine, int lineCounter){
    	try {
			// Constants are tried in declaration order, so a line matching several patterns gets
			// the earliest one, for example EXCEPTION before ERROR.
			for (ExceptionCode eCode: ExceptionCode.values()) { 
				if (stackLine.matches(eCode.searchText())) { 
					return eCode;
				}
			}
    	} catch(Exception e) { 
			   s_logger.error("Failed in isExceptionCodeMatch(): " + ExceptionUtil.getDetails(e));
		}
		
		return null;
    }
    
}
