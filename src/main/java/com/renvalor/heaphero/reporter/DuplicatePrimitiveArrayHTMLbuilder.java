/*
 * Follows the same flow as the duplicate objects section, applied to hs.dupPrimitiveArrays.
 * fillDupObjects fills webResponse.dPrimitiveArrays and a DuplicatesSummary together, and
 * refChainHB adds the reference chain table under table id 3. When an API answer is wanted, the
 * summary goes to apiResponse through setDuplicatePrimitveArraysSummary. Failures are logged and
 * stop the section where they occur.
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
 * The report section on primitive arrays that hold the same elements as others.
 */
public class DuplicatePrimitiveArrayHTMLbuilder extends SectionHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(DuplicatePrimitiveArrayHTMLbuilder.class);

	/**
	 * Differs from the ids the other sections use, 2 for duplicate objects and 7 for boxed
	 * numbers.
	 */
	public static final int TABLE_ID = 3;

	public DuplicatePrimitiveArrayHTMLbuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Fills report.dPrimitiveArrays (counts, overhead, top values, types, reference chains) and, when
	 * apiResponse is given, its summary.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport,
			HttpServletRequest request) {
		try {
			// Built on every call, but it reaches the API only when apiResponse is non-null.
			DuplicatesSummary summary = new DuplicatesSummary();
			fillDupObjects(webResponse.dPrimitiveArrays, hs.dupPrimitiveArrays, summary);
			// The is-call collects the chains that the build-call then renders.
			webResponse.dPrimitiveArrays.isReferencesHistogram = heapHtmlBuilders.refChainHB.isDuplicatePrimitiveArraysReferencesHistogram();
			// The build-call runs only when the is-call found chains; otherwise
			// referencesHistogram is left unset.
			if (webResponse.dPrimitiveArrays.isReferencesHistogram) {
				webResponse.dPrimitiveArrays.referencesHistogram = heapHtmlBuilders.refChainHB.buildDuplicatePrimitiveArraysReferencesHistogram(TABLE_ID, request);
			}
			if (apiResponse != null) {
				apiResponse.setDuplicatePrimitveArraysSummary(summary);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build DuplicatePrimitiveArrays section: " + ExceptionUtil.getDetails(e));
		}
	}
}
