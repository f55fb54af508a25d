package com.renvalor.fastthread;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.reporter.FastThreadReporter;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FastThread 
{
	public static final String USAGE = "Usage: FastThread <thread dump file> [<thread dump file>]";
	public static final String REPORT_SUFFIX = "-report.html";

	private MultiDumpAnalysisResult comparativeResult;

	/**
	 * Parses and analyses every thread dump of the files named by args (one file or two), compares
	 * the dumps when there are two or more, and returns the report of every dump, in order.
	 * @throws IllegalArgumentException without a file.
	 */
	public String run(String[] args) throws IOException {
		if(args == null || args.length == 0){
			throw new IllegalArgumentException(USAGE);
		}
		//Parse & Analyze
		List<AnalysisResult> analysisResults = new ArrayList<AnalysisResult>();
		for(String filePath : args){
			analysisResults.addAll(parseAnalyze(filePath));
		}
		if(analysisResults.size() > 1){
			FastThreadComparatorOrchestrator.sortByTimestamp(analysisResults);
			comparativeResult = new FastThreadComparatorOrchestrator().compare(analysisResults);
		}
		
    	//Send Analysis result to the Reporter 
    	FastThreadReporter reporter = new FastThreadHTMLReporter();
    	StringBuilder report = new StringBuilder();
    	for(AnalysisResult analysisResult : analysisResults){
    		report.append(reporter.report(analysisResult, analysisResult.getOriginalFileName()));
    	}
		
		return report.toString();
	}
	
	/**
	 * Reads the file (plain, gzip or zip), parses its dumps, joins any top data to their threads and
	 * analyses each dump.
	 * @return one result per dump in the file, in file order.
	 */
	private List<AnalysisResult> parseAnalyze(String filePath) throws IOException {
		ThreadDumpParserOrchestrator parserOrchestrator = new ThreadDumpParserOrchestrator();
		List<String> lines = FileUtil.readFileContents(filePath);
		ThreadDumps threadDumps = parserOrchestrator.parse(lines, new File(filePath).getName());

		List<AnalysisResult> analysisResults = new ArrayList<AnalysisResult>();
		if(threadDumps.getThreadDumps() == null){
			return analysisResults;
		}
		TopAnalysisResult topAnalysisResult = TopHAnalyzer.analyze(threadDumps.getTopDatas());
		ThreadDumpAnalysisOrchestrator.embedCPUMem(threadDumps.getThreadDumps(), topAnalysisResult);
		for(ThreadDump threadDump : threadDumps.getThreadDumps()){
			ThreadDumpAnalysisOrchestrator analyzerOrchestrator = new ThreadDumpAnalysisOrchestrator();
			analysisResults.add(analyzerOrchestrator.orchestrate(threadDump, topAnalysisResult));
		}
		return analysisResults;
	}

	/**
	 * The comparison of the dumps of the last run; null when it had a single dump.
	 */
	public MultiDumpAnalysisResult getComparativeResult() {
		return comparativeResult;
	}
	
    /**
     * Command-line entry point: writes the report of the dumps in args to "first file" + "-report.html"
     * and prints that path; without a file it prints the usage.
     */
    public static void main( String[] args ) throws IOException
    {
    	if(args == null || args.length == 0){
    		System.err.println(USAGE);
    		return;
    	}
    	FastThread fastThread= new FastThread();
    	String report = fastThread.run(args);
    	File reportFile = new File(args[0] + REPORT_SUFFIX);
    	Files.write(reportFile.toPath(), report.getBytes(StandardCharsets.UTF_8));
    	System.out.println("Report: " + reportFile.getAbsolutePath());
    }
}
