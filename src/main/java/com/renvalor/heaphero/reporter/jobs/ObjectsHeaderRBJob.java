/*
 * Report-building job that fills the objects header section by passing the fields stored in
 * BaseRBJob to WebResponseBuilder.buildObjectHedersSection and timing the call.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the objects header section of the report.
 */
public class ObjectsHeaderRBJob extends BaseRBJob {

	public ObjectsHeaderRBJob(final ReportResponse webResponse, final HeapHTMLBuilders heapHtmlBuilder, final ProblemPrinter rcaReprt, final HttpServletRequest request) {
		super(webResponse, heapHtmlBuilder, rcaReprt, request);
	}

	/**
	 * Also takes the JSON API response, so the builder can write into it as well as into the web
	 * response.
	 */
	public ObjectsHeaderRBJob(final ReportResponse webResponse, final HeapHeroJSONResponse apiResponse, final HeapHTMLBuilders heapHtmlBuilders, final ProblemPrinter rcaReprt,
			final HttpServletRequest request) {
		super(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
	}

	@Override
	public Object doRBWork() throws Exception {
		// Timing wraps only the builder call; the finally block logs the duration in milliseconds
		// whether or not the builder throws, and any exception still reaches the caller.
		final long startTime = System.currentTimeMillis();
		try {
			WebResponseBuilder.buildObjectHedersSection(this.webResponse, this.apiResponse, this.heapHtmlBuilder, this.rcaReport, this.request);
		} finally {
			s_logger.error("ObjectsHeaderRBJob completed in: " + (System.currentTimeMillis() - startTime));
		}
		// Returned only after the builder finished without throwing.
		return Boolean.TRUE;
	}
}
