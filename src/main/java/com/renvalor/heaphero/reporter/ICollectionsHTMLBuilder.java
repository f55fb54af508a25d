/*
 * Builds the inefficient-collections section of the web report and, when asked, its API summary.
 * The shared fillBadContainers turns hs.badCollections() into counts, overhead and the table of
 * worst classes, and refChainHB supplies the reference-chain table. Any exception is logged and
 * ends the method, so the API summary is set only when every step before it succeeded.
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
 * The report section on collections that hold few or no elements.
 */
public class ICollectionsHTMLBuilder extends SectionHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(ICollectionsHTMLBuilder.class);

	/**
	 * Passed with the request to refChainHB when it renders this section's reference-chain table;
	 * each section has its own value.
	 */
	public static final int TABLE_ID = 4;

	public ICollectionsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Fills report.iCollections (counts, overhead, the worst classes, reference chains) and, when
	 * apiResponse is given, its summary.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport,
			HttpServletRequest request) {
		try {
			// The same summary object is later handed to the API response, so web and API figures
			// agree.
			InefficientSummary summary = fillBadContainers(webResponse.iCollections, hs.badCollections());
			// The is-call collects the chains that the build-call then renders.
			webResponse.iCollections.isReferencesHistogram = heapHtmlBuilders.refChainHB.isInefficientCollectionReferencesHistogram();
			if (webResponse.iCollections.isReferencesHistogram) {
				webResponse.iCollections.referencesHistogram = heapHtmlBuilders.refChainHB.buildInefficientCollectionReferencesHistogram(TABLE_ID, request);
			}
			if (apiResponse != null) {
				apiResponse.setInefficientCollectionsSummary(summary);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build InefficientCollection section: " + ExceptionUtil.getDetails(e));
		}
	}
}
