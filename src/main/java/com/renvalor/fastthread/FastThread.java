package com.renvalor.fastthread;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.FastThreadReporter;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.io.File;
import java.io.IOException;

public class FastThread 
{
	/**
	 * Needs at least one argument: args[0] is always parsed, and only its result is reported. With
	 * no arguments this throws ArrayIndexOutOfBoundsException.
	 */
	public String run(String[] args) throws IOException {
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
	
	/**
	 * Reads the file (plain, gzip or zip), parses its dumps (named in time order), joins any top
	 * data to their threads and analyses the first dump in time order.
	 */
	private AnalysisResult parseAnalyze(String filePath) throws IOException {
		ThreadDumpParserOrchestrator parserOrchestrator = new ThreadDumpParserOrchestrator();
		ThreadDumpAnalysisOrchestrator analyzerOrchestrator = new ThreadDumpAnalysisOrchestrator();
		ThreadDumps threadDumps = parserOrchestrator.parse(FileUtil.readFileContents(filePath), new File(filePath).getName());
		TopAnalysisResult topAnalysisResult = TopHAnalyzer.analyze(threadDumps.getTopDatas());
		ThreadDumpAnalysisOrchestrator.embedCPUMem(threadDumps.getThreadDumps(), topAnalysisResult);
		return analyzerOrchestrator.orchestrate(threadDumps.size() > 0 ? threadDumps.get(0) : null, topAnalysisResult);
	}
	
    /**
     * Command-line entry point; prints the report that run returns (HTML).
     */
    public static void main( String[] args ) throws IOException
    {
    	FastThread fastThread= new FastThread();
    	System.out.println(fastThread.run(args));
    }
}
