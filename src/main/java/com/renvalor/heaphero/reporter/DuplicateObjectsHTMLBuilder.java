/*
 * Fills the duplicate objects section from hs.dupOtherObjects through SectionHTMLBuilder's
 * fillDupObjects. It adds the reference chain table from refChainHB under table id 2 and hands the
 * same summary to the API. An exception anywhere is logged, which leaves the section only as far
 * as it got and gives the API no summary.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.DuplicatesSummary;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The report section on objects other than strings and arrays that hold the same value as others.
 */
public class DuplicateObjectsHTMLBuilder extends SectionHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(DuplicateObjectsHTMLBuilder.class);

	public static final int TABLE_ID = 2;

	public DuplicateObjectsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Fills report.dObjects (counts, overhead, top values, types, reference chains) and, when
	 * apiResponse is given, its summary.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport,
			HttpServletRequest request) {
		try {
			// Created and filled on every call; when apiResponse is null the summary is simply
			// dropped.
			DuplicatesSummary summary = new DuplicatesSummary();
			fillDupObjects(webResponse.dObjects, hs.dupOtherObjects, summary);
			// The is-call collects the chains that the build-call then renders.
			webResponse.dObjects.isReferencesHistogram = heapHtmlBuilders.refChainHB.isDuplicateObjectsReferencesHistogram();
			// The build-call runs only when the is-call found chains.
			if (webResponse.dObjects.isReferencesHistogram) {
				webResponse.dObjects.referencesHistogram = heapHtmlBuilders.refChainHB.buildDuplicateObjectsReferencesHistogram(TABLE_ID, request);
			}
			if (apiResponse != null) {
				// Set last, so the API receives the summary only when the section was built
				// without error.
				apiResponse.setDuplicateObjectsSummary(summary);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build DuplicateObjects section: " + ExceptionUtil.getDetails(e));
		}
	}
}
