/*
 * Builds the inefficient-object-arrays section of the web report and, when asked, its API summary.
 * fillBadContainers turns hs.badObjArrays() into counts, overhead and the worst-classes table, and
 * refChainHB renders the chains that hold those arrays. An exception at any step is logged and
 * ends the method, so the API summary is only set after the web section has been filled.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.InefficientSummary;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The report section on object arrays that are empty, short or mostly unused.
 */
public class IObjectArrayHTMLBuilder extends SectionHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(IObjectArrayHTMLBuilder.class);

	/**
	 * Given with the request to refChainHB when it renders this section's chain table; every
	 * section uses its own value.
	 */
	public static final int TABLE_ID = 5;

	public IObjectArrayHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Fills report.iObjectArrays (counts, overhead, the worst classes, reference chains) and, when
	 * apiResponse is given, its summary.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport,
			HttpServletRequest request) {
		try {
			// This summary is the one later given to the API response, so both carry the same
			// figures.
			InefficientSummary summary = fillBadContainers(webResponse.iObjectArrays, hs.badObjArrays());
			// The is-call collects the chains that the build-call then renders.
			webResponse.iObjectArrays.isReferencesHistogram = heapHtmlBuilders.refChainHB.isInefficientObjectArraysReferencesHistogram();
			if (webResponse.iObjectArrays.isReferencesHistogram) {
				webResponse.iObjectArrays.referencesHistogram = heapHtmlBuilders.refChainHB.buildInefficientObjectArraysReferencesHistogram(TABLE_ID, request);
			}
			if (apiResponse != null) {
				apiResponse.setInefficientObjectArraysSummary(summary);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build InefficientObjectArrays section: " + ExceptionUtil.getDetails(e));
		}
	}
}
