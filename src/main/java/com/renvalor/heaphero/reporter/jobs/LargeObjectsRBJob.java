/*
 * Report-building job that fills the large-objects section of a report by handing the response
 * objects, HTML builders, problem printer and servlet request kept by BaseRBJob to
 * WebResponseBuilder.buildLargeObjectsSection.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * object instances that are using up memory.
 */
public class LargeObjectsRBJob extends BaseRBJob {

	public LargeObjectsRBJob(final ReportResponse webResponse, final HeapHTMLBuilders heapHtmlBuilders, final ProblemPrinter rcaReprt, final HttpServletRequest request) {
		super(webResponse, heapHtmlBuilders, rcaReprt, request);
	}

	/**
	 * Unlike the other constructor, this one also supplies the JSON API response, which doRBWork
	 * passes to the builder along with the other fields.
	 */
	public LargeObjectsRBJob(final ReportResponse webResponse, final HeapHeroJSONResponse apiResponse, final HeapHTMLBuilders heapHtmlBuilders, final ProblemPrinter rcaReprt,
			final HttpServletRequest request) {
		super(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
	}

	@Override
	public Object doRBWork() throws Exception {
		// The elapsed time is measured around the builder call and logged in the finally block, so
		// a duration is logged even when the builder throws; the exception itself still propagates
		// to the caller.
		final long startTime = System.currentTimeMillis();
		try {
			WebResponseBuilder.buildLargeObjectsSection(this.webResponse, this.apiResponse, this.heapHtmlBuilder, this.rcaReport, this.request);
		} finally {
			s_logger.error("LargeObjectsRBJob completed in: " + (System.currentTimeMillis() - startTime));
		}
		// Reached only when the section was built without an exception.
		return Boolean.TRUE;
	}
}
