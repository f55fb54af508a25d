/*
 * Report-building job that runs WebResponseBuilder.buildReportAllSection with the fields kept by
 * BaseRBJob, timing the call and logging the elapsed milliseconds.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the report sections that need the results of all the other sections while processing.
 */
public class OthersSectionRBJob extends BaseRBJob {

	public OthersSectionRBJob(final ReportResponse webResponse, final HeapHTMLBuilders heapHtmlBuilder, final ProblemPrinter rcaReport, final HttpServletRequest request) {
		super(webResponse, heapHtmlBuilder, rcaReport, request);
	}

	/**
	 * Variant that also carries the JSON API response, which doRBWork hands to the builder
	 * together with the web response, HTML builders, problem printer and request.
	 */
	public OthersSectionRBJob(final ReportResponse webResponse, final HeapHeroJSONResponse apiResponse, final HeapHTMLBuilders heapHtmlBuilder, final ProblemPrinter rcaReport,
			final HttpServletRequest request) {
		super(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	@Override
	public Object doRBWork() throws Exception {
		// The start time is taken before the builder call so the finally block can log the full
		// duration, including when the builder throws; that exception is not caught and passes on
		// to the caller.
		final long startTime = System.currentTimeMillis();
		try {
			WebResponseBuilder.buildReportAllSection(this.webResponse, this.apiResponse, this.heapHtmlBuilder, this.rcaReport, this.request);
		} finally {
			s_logger.error("OthersSectionRBJob completed in: " + (System.currentTimeMillis() - startTime));
		}
		// Only reached when the builder returned normally.
		return Boolean.TRUE;
	}
}
