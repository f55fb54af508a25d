package com.renvalor.fastthread;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.FastThreadReporter;

public class FastThread 
{
	/**
	 * Needs at least one argument: args[0] is always parsed, and only its result is reported. With
	 * no arguments this throws ArrayIndexOutOfBoundsException.
	 */
	public String run(String[] args) {
		//Parse & Analyze
		if(args.length == 2){
			parseAnalyze(args[0]);
			parseAnalyze(args[1]);
		}
		
		AnalysisResult analysisResult = parseAnalyze(args[0]);
		
    	//Send Analysis result to the Reporter 
    	FastThreadReporter reporter = new FastThreadHTMLReporter();
    	String report = reporter.report(analysisResult);
		
		return report;
	}
	
	private AnalysisResult parseAnalyze(String filePath){
		ThreadDumpParserOrchestrator parserOrchestrator = new ThreadDumpParserOrchestrator();
		ThreadDumpAnalysisOrchestrator analyzerOrchestrator = new ThreadDumpAnalysisOrchestrator();
		return null;
	}
	
    /**
     * Command-line entry point; the report returned by run is discarded here.
     */
    public static void main( String[] args )
    {
    	FastThread fastThread= new FastThread();
    	fastThread.run(args);
    }
}
