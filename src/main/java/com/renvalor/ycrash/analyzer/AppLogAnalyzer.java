/*
 * Tags each application-log line with a severity by case-insensitive keyword match and raises
 * root-cause report items for what it finds. A line mentioning OutOfMemoryError is marked DANGER
 * and adds its own report item at once. Other lines containing error, exception or throwable are
 * marked WARNING and counted, and after the loop a single summary WARNING item states that count.
 * Tagged lines are returned in input order inside an AppLog; a failure outside the per-line
 * handling returns null.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.applog.AppLog;
import com.renvalor.ycrash.entity.applog.LogLine;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppLogAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(AppLogAnalyzer.class);
	
	public static final String ERROR = "error";
	public static final String EXCEPTION = "exception";
	public static final String THROWABLE = "throwable";
	
	public static final String OUT_OF_MEMORY = "outofmemoryerror";
	public static final String OUT_OF_MEMORY_MSG = "We found an OutOfMemoryError in the app logs";
	public static final String ERROR_MSG = " errors detected in the app logs";
	
	public static AppLog analyze(List<String> lines, ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			List<LogLine> logLines = new ArrayList<LogLine>();
			int severityCount = 0;
						
			for (String line : lines) {
				// Do we have valid data?
				if (!StringUtil.isValid(line) || line.equals(" ")) continue;
				
				try {
					String lowerCaseLine = line.toLowerCase();
					// This check comes first because outofmemoryerror also contains error. Such
					// lines are therefore DANGER only and do not add to the warning total.
					if (lowerCaseLine.contains(OUT_OF_MEMORY)) {
						logLines.add(new LogLine(line, Severity.DANGER));
						
						RCAReportItemFactoryYC.buildAppLogItem(rcaReport, ReportURL.applog.get(request), OUT_OF_MEMORY_MSG, Severity.DANGER);
					
					}
					else if (lowerCaseLine.contains(ERROR) || lowerCaseLine.contains(EXCEPTION) || lowerCaseLine.contains(THROWABLE)) {
						logLines.add(new LogLine(line, Severity.WARNING));
						severityCount++;
					}
					else {
						logLines.add(new LogLine(line, Severity.NONE));
					}
				} catch (Exception e) {
					// A line that cannot be processed is skipped
				}
			}
			
			if (severityCount > 0) {
				// For example, three warning lines give the text "3 errors detected in the app
				// logs".
				String detailedText = severityCount + ERROR_MSG;
				
				RCAReportItemFactoryYC.buildAppLogItem(rcaReport, ReportURL.applog.get(request), detailedText, Severity.WARNING);
			}
			
			return new AppLog(logLines);
		} catch (Exception e) {
			s_logger.error("Failed to analyze app logs: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
