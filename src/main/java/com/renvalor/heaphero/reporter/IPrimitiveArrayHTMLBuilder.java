/*
 * Builds the inefficient-primitive-arrays section of the web report and, when asked, its API
 * summary. The shared fillBadContainers reads hs.badPrimitiveArrays() for counts, overhead and the
 * worst-classes rows, then refChainHB adds the table of reference chains that hold such arrays. An
 * exception anywhere is logged and ends the method, so the API summary is set only once the web
 * section is done.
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
 * The report section on primitive arrays that are empty, short or mostly zeroes.
 */
public class IPrimitiveArrayHTMLBuilder extends SectionHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(IPrimitiveArrayHTMLBuilder.class);

	/**
	 * Passed with the request to refChainHB when it renders this section's reference-chain table;
	 * each section keeps its own value.
	 */
	public static final int TABLE_ID = 6;

	public IPrimitiveArrayHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Fills report.iPrimitiveArrays (counts, overhead, the worst classes, reference chains) and, when
	 * apiResponse is given, its summary.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport,
			HttpServletRequest request) {
		try {
			// The returned summary is reused as the API summary, keeping web and API figures
			// identical.
			InefficientSummary summary = fillBadContainers(webResponse.iPrimitiveArrays, hs.badPrimitiveArrays());
			// The is-call collects the chains that the build-call then renders.
			webResponse.iPrimitiveArrays.isReferencesHistogram = heapHtmlBuilders.refChainHB.isInefficientPrimitiveArraysReferencesHistogram();
			if (webResponse.iPrimitiveArrays.isReferencesHistogram) {
				webResponse.iPrimitiveArrays.referencesHistogram = heapHtmlBuilders.refChainHB.buildInefficientPrimitiveArraysReferencesHistogram(TABLE_ID, request);
			}
			if (apiResponse != null) {
				apiResponse.setInefficientPrimitiveArraysSummary(summary);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build InefficientPrimitiveArrays section: " + ExceptionUtil.getDetails(e));
		}
	}
}
