/*
 * Fills the boxed numbers section from the engine's BoxedNumStats in this order: totals, one
 * histogram row per type whose overhead passes isDetected, reference chains from the shared
 * refChainHB, and last the API summary. The same loop feeds both the HTML histogram and the API
 * list. Any exception is logged and leaves the section only as far as it got.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.BoxedNumbersSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.SectionResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BoxedNumStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The report section on boxed numbers (Integer, Long, ...) and the memory they take beyond the
 * primitive values they hold.
 */
public class BoxedHTMLBuilder extends SectionHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(BoxedHTMLBuilder.class);

	/**
	 * Passed as the table id of this section's reference chain table; the duplicate sections use 2
	 * and 3.
	 */
	public static final int TABLE_ID = 7;

	public BoxedHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Fills report.boxedNumbers (count, overhead, the types with significant overhead, reference
	 * chains) and, when apiResponse is given, its summary.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport,
			HttpServletRequest request) {
		try {
			SectionResponse section = webResponse.boxedNumbers;
			BoxedNumStats bn = hs.boxedNumbers();
			// The section is flagged only when the total overhead passes the same isDetected test
			// that each type must pass below.
			section.isDetected = isDetected(bn.ovhd);
			section.totalCount = nf.format(bn.nObjs);
			section.overhead = sizeAndPercent(bn.ovhd);

			List<Entity> boxedNumbers = new ArrayList<>();
			StringBuilder histogram = new StringBuilder();
			for (ClassStats cs : bn.boxedNumByType) {
				if (!isDetected(cs.ovhd)) {
					continue;
				}
				// The type name is HTML-escaped for the table but kept raw in the API entity
				// below.
				histogram.append(row(escapeHtml(cs.clazz.humanFriendlyName), cs.ovhd, bytes(cs.totalShallowInstanceSize),
						nf.format(cs.numInstances)));
				// The API keeps the first API_TOP_COUNT detected types, in the order of
				// boxedNumByType; the HTML histogram keeps all of them.
				if (boxedNumbers.size() < API_TOP_COUNT) {
					boxedNumbers.add(new Entity(cs.clazz.humanFriendlyName, nf.format(cs.numInstances), bytes(cs.ovhd),
							apiPercent(cs.ovhd)));
				}
			}
			// Derived from the API list rather than the HTML; both stay empty when no type passes
			// isDetected.
			section.isHistogram = !boxedNumbers.isEmpty();
			section.histogram = histogram.toString();

			// The is-call collects the chains that the build-call then renders.
			section.isReferencesHistogram = heapHtmlBuilders.refChainHB.isBoxedReferencesHistogram();
			if (section.isReferencesHistogram) {
				section.referencesHistogram = heapHtmlBuilders.refChainHB.buildBoxedReferencesHistogram(TABLE_ID, request);
			}

			if (apiResponse != null) {
				BoxedNumbersSummary summary = new BoxedNumbersSummary();
				// Reuses the count already formatted for the section, so the web page and the API
				// show the same string.
				summary.setTotalBoxedObjects(section.totalCount);
				summary.setWastedMemorySize(bytes(bn.ovhd));
				summary.setWastedMemoryPercentage(apiPercent(bn.ovhd));
				summary.setBoxedNumbers(boxedNumbers);
				apiResponse.setBoxedNumbersSummary(summary);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build boxed numbers section: " + ExceptionUtil.getDetails(e));
		}
	}
}
