/*
 * Builds the duplicate-strings section of the web report and, when asked, the matching API
 * summary, from the engine's duplicate-string statistics in hs.dupStrings. build takes the top
 * duplicates the generator picks and reads each one's text from the heap dump. It emits one table
 * row per value through the shared row helper, while only the first API_TOP_COUNT values go into
 * the API list. The reference-chain table comes from the shared refChainHB builder. Any exception
 * stops the section where it is and is only logged, so the section may be left partly filled.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.DuplicatesSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.SectionResponse;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The report section on strings that hold the same value as others.
 */
public class DuplicateStringHTMLBuilder extends SectionHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(DuplicateStringHTMLBuilder.class);

	/**
	 * Handed with the request to refChainHB when it renders this section's reference-chain table;
	 * each section has its own value.
	 */
	public static final int TABLE_ID = 1;
	/** Longer values are cut to this many characters. */
	public static final int MAX_VALUE_LENGTH = 140;

	public DuplicateStringHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Fills report.dStrings (counts, overhead, the values with most overhead, reference chains)
	 * and, when apiResponse is given, its summary.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport,
			HttpServletRequest request) {
		try {
			SectionResponse section = webResponse.dStrings;
			DupStringStats ds = hs.dupStrings;
			section.isDetected = isDetected(ds.dupStringsOvhd);
			section.totalCount = nf.format(ds.nStrings);
			section.uniqueCount = nf.format(ds.nUniqueStringValues);
			section.overhead = sizeAndPercent(ds.dupStringsOvhd);

			// filterTopDupObjects fills top in place; the list stays empty when nothing qualifies,
			// which turns isHistogram off below.
			List<DupStringStats.DupString> top = new ArrayList<>();
			generator.filterTopDupObjects(ds.dupStrings, top);
			List<Entity> duplicates = new ArrayList<>();
			StringBuilder histogram = new StringBuilder();
			Heap heap = hs.heap;
			for (DupStringStats.DupString dupString : top) {
				// The object at the duplicate's table index is read as a string instance, and
				// quote cuts and marks it before it is shown. The quoted text is HTML-escaped for
				// the table row but goes into the API entry unescaped.
				String value = quote(heap.stringReader.readString((JObject) heap.getObjectForObjTableIdx(dupString.objIdxInObjTable)));
				histogram.append(row(escapeHtml(value), dupString.ovhd, nf.format(dupString.nInstances)));
				// Every top value gets a table row, but only the first five reach the API list.
				if (duplicates.size() < API_TOP_COUNT) {
					duplicates.add(new Entity(value, nf.format(dupString.nInstances), bytes(dupString.ovhd),
							apiPercent(dupString.ovhd)));
				}
			}
			section.isHistogram = !top.isEmpty();
			section.histogram = histogram.toString();

			// The is-call collects the chains that the build-call then renders.
			section.isReferencesHistogram = heapHtmlBuilders.refChainHB.isDuplicateStringsReferencesHistogram();
			if (section.isReferencesHistogram) {
				section.referencesHistogram = heapHtmlBuilders.refChainHB.buildDuplicateStringsReferencesHistogram(TABLE_ID, request);
			}

			if (apiResponse != null) {
				DuplicatesSummary summary = new DuplicatesSummary();
				summary.setTotalCount(section.totalCount);
				summary.setUniqueCount(section.uniqueCount);
				summary.setWastedMemorySize(bytes(ds.dupStringsOvhd));
				summary.setWastedMemoryPercentage(apiPercent(ds.dupStringsOvhd));
				summary.setDuplicates(duplicates);
				apiResponse.setDuplicateStringsSummary(summary);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build duplicate strings section: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The value in quotes with its line breaks shown as \n and \r, cut to MAX_VALUE_LENGTH with
	 * its length noted, e.g. "abc ...[length 500]".
	 */
	static String quote(String value) {
		if (value == null) {
			return "null";
		}
		// Keeps MAX_VALUE_LENGTH - 16 = 124 characters, so a length note with a three-digit
		// number, which is 16 characters, brings the text back to 140; e.g. a 500-character value
		// becomes its first 124 characters plus " ...[length 500]". The noted length is always
		// that of the uncut value.
		if (value.length() > MAX_VALUE_LENGTH) {
			value = value.substring(0, MAX_VALUE_LENGTH - 16) + " ...[length " + value.length() + "]";
		}
		// Line breaks are escaped after the cut, so each one adds a character to the shown text,
		// and the two quotes are added on top.
		return "\"" + value.replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}
}
