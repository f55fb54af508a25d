package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * How many objects are non-zero sized non-primitive arrays
 * <p>
 * The types of arrays are sorted in descending order w.r.t the wasted space
 * <p>
 * Todo: Option should be present to remove arrays whose combined waste is not significant
 */
public class IObjectArraysRBJob extends BaseRBJob {

	/**
	 * Constructor for a web-only report, with no API JSON response object.
	 */
	public IObjectArraysRBJob(final ReportResponse webResponse, final HeapHTMLBuilders heapHtmlBuilder, final ProblemPrinter rcaReport, final HttpServletRequest request) {
		super(webResponse, heapHtmlBuilder, rcaReport, request);
	}

	public IObjectArraysRBJob(final ReportResponse webResponse, final HeapHeroJSONResponse apiResponse, final HeapHTMLBuilders heapHtmlBuilders, final ProblemPrinter rcaReprt,
			final HttpServletRequest request) {
		super(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
	}

	/**
	 * Builds the non-primitive array waste section. The elapsed time is logged in finally, so it
	 * is recorded even when the build throws. TRUE is returned only if the section completes.
	 */
	@Override
	public Object doRBWork() throws Exception {
		final long startTime = System.currentTimeMillis();
		try {
			WebResponseBuilder.buildInefficientObjectArraysSection(this.webResponse, this.apiResponse, this.heapHtmlBuilder, this.rcaReport, this.request);
		} finally {
			s_logger.error("IObjectArraysRBJob completed in: " + (System.currentTimeMillis() - startTime));
		}
		return Boolean.TRUE;
	}
}
