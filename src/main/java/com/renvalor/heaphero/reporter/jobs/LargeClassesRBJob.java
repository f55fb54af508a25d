package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * class definitions that are using up memory. classes hold static data for the lifetime of the JVM. Large static data members typically indicate a suspicious use of static data.
 */
public class LargeClassesRBJob extends BaseRBJob {

	/**
	 * Constructor for a web-only report, with no API JSON response object.
	 */
	public LargeClassesRBJob(final ReportResponse webResponse, final HeapHTMLBuilders heapHtmlBuilders, final ProblemPrinter rcaReprt, final HttpServletRequest request) {
		super(webResponse, heapHtmlBuilders, rcaReprt, request);
	}

	public LargeClassesRBJob(final ReportResponse webResponse, final HeapHeroJSONResponse apiResponse, final HeapHTMLBuilders heapHtmlBuilders, final ProblemPrinter rcaReprt, final HttpServletRequest request) {
		super(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
	}

	/**
	 * Builds the large classes section. The duration is logged in finally, so it appears even when
	 * building throws. TRUE is returned only on success.
	 */
	@Override
	public Object doRBWork() throws Exception {
		final long startTime = System.currentTimeMillis();
		try {
			WebResponseBuilder.buildLargeClassesSection(this.webResponse, this.apiResponse, this.heapHtmlBuilder, this.rcaReport, this.request);
		} finally {
			s_logger.error("LargeClassesRBJob completed in: " + (System.currentTimeMillis() - startTime));
		}
		return Boolean.TRUE;
	}
}
