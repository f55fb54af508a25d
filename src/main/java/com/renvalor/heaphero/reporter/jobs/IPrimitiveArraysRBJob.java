package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * How many objects are non-zero sized primitive arrays
 * <p>
 * The types of arrays are sorted in descending order w.r.t the wasted space
 * <p>
 * Todo: Option should be present to remove arrays whose combined waste is not significant
 */
public class IPrimitiveArraysRBJob extends BaseRBJob {

	/**
	 * Constructor for a web-only report, with no API JSON response object.
	 */
	public IPrimitiveArraysRBJob(final ReportResponse webResponse, final HeapHTMLBuilders heapHtmlBuilder, final ProblemPrinter rcaReport, final HttpServletRequest request) {
		super(webResponse, heapHtmlBuilder, rcaReport, request);
	}

	public IPrimitiveArraysRBJob(final ReportResponse webResponse, final HeapHeroJSONResponse apiResponse, final HeapHTMLBuilders heapHtmlBuilder, final ProblemPrinter rcaReport,
			final HttpServletRequest request) {
		super(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
	}

	/**
	 * Builds the primitive array waste section. Timing is logged in finally, so a failed build
	 * still logs its duration before the exception propagates. TRUE means the section finished.
	 */
	@Override
	public Object doRBWork() throws Exception {
		final long startTime = System.currentTimeMillis();
		try {
			WebResponseBuilder.buildInefficientPrimitiveArraysSection(this.webResponse, this.apiResponse, this.heapHtmlBuilder, this.rcaReport, this.request);
		} finally {
			s_logger.error("IPrimitiveArraysRBJob completed in: " + (System.currentTimeMillis() - startTime));
		}
		return Boolean.TRUE;
	}
}
