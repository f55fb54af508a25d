/*
 * Checks that AppLogAnalyzer grades each app-log line by severity and files RCA items in the
 * ProblemPrinter, and that AppLogHTMLBuilder marks each graded line with a CSS class.
 */
package com.renvalor.ycrash.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.applog.AppLog;
import com.renvalor.ycrash.report.AppLogHTMLBuilder;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * app log → AppLogAnalyzer → AppLogHTMLBuilder.
 */
class AppLogAnalyzerTest {

	@Test
	void outOfMemoryIsDangerAndErrorsAreCounted() {
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		// The analyzer records its findings in rcaReport as a side effect, and the assertions
		// below read them back by item number.
		AppLog appLog = AppLogAnalyzer.analyze(YCTestData.lines("applog.txt"), rcaReport, new MockHttpServletRequest());

		assertEquals(5, appLog.getLogLines().size());
		assertEquals(Severity.NONE, appLog.getLogLines().get(0).getSeverity());
		assertEquals(Severity.WARNING, appLog.getLogLines().get(1).getSeverity());   // ERROR
		assertEquals(Severity.WARNING, appLog.getLogLines().get(2).getSeverity());   // ...Exception
		assertEquals(Severity.DANGER, appLog.getLogLines().get(4).getSeverity());    // OutOfMemoryError

		assertEquals(Pattern.APP_LOG_DANGER, rcaReport.getProblemCountDescription(1).getPattern());
		assertEquals(Severity.DANGER, rcaReport.getProblemCountDescription(1).getSeverity());
		// Item numbers start at 1: the danger is item 1 and the summary of the two error lines is
		// item 2.
		assertTrue(rcaReport.getProblemCountDescription(2).getHeaderDescription().startsWith("2 errors detected in the app logs"));

		String html = AppLogHTMLBuilder.buildAppLogs(appLog.getLogLines());
		// Splitting on a class name gives one more piece than there are occurrences, hence the
		// minus one.
		assertEquals(1, html.split("app-log-danger").length - 1);
		assertEquals(2, html.split("app-log-warning").length - 1);
	}
}
