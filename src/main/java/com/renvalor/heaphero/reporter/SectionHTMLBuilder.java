/*
 * Holds what the duplicate and inefficient-container sections share: a US-format number formatter,
 * size and percentage text from BytesFormatter and generator.f, HTML table rows with a progress
 * bar, and two fillers. fillDupObjects and fillBadContainers each read one engine statistics
 * object and write counts, overhead and table HTML into a SectionResponse. Each also fills an API
 * summary with the same figures and at most API_TOP_COUNT entries. Subclasses call the fillers
 * from their build methods and add their own reference-chain tables.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.heaphero.api.pojo.DuplicatesSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.InefficientEntity;
import com.renvalor.heaphero.api.pojo.InefficientSummary;
import com.renvalor.heaphero.entity.web.SectionResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.SecurityUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the report sections for duplicates, inefficient containers and boxed numbers share: the
 * formatting of sizes and table rows, and the filling of a SectionResponse and its API summary
 * from the engine's duplicate-object and bad-container statistics.
 */
public abstract class SectionHTMLBuilder extends BaseHTMLBuilder {

	/** The API summaries list this many entries. */
	public static final int API_TOP_COUNT = 5;

	/**
	 * US grouping, e.g. 1234567 becomes 1,234,567 whatever the server's locale is.
	 */
	protected final NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

	public SectionHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * A problem is reported when it wastes at least the smallest size the report shows.
	 */
	protected boolean isDetected(long ovhd) {
		// The ovhd > 0 test keeps zero overhead undetected even when minReportedSize is zero or
		// below; with a minimum of 1024, 1024 bytes is detected and 1023 is not.
		return ovhd > 0 && ovhd >= generator.minReportedSize;
	}

	protected String bytes(long bytes) {
		return BytesFormatter.toStringInputInBytes(bytes);
	}

	/** A size with its share of the heap, e.g. "2 mb (10.0%)". */
	protected String sizeAndPercent(long bytes) {
		return bytes(bytes) + " (" + generator.f.percentText(bytes) + ")";
	}

	/** The size's share of the heap as plain text for the API, e.g. "10.0%" or "<0.1%". */
	protected String apiPercent(long bytes) {
		return generator.f.percentText("<", bytes);
	}

	/** A table cell with a bar as wide as the size's share of the heap. */
	protected String barCell(long bytes) {
		// The same percent text sets the bar's width, tooltip and label, while aria-valuenow gets
		// the numeric form.
		String percentageText = generator.f.percentText(bytes);
		return "<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" "
				+ "aria-valuenow=\"" + generator.f.percentDouble(bytes) + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"
				+ percentageText + "\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>";
	}

	/** A table row: the first cell, the bar of the size, then the size and the other cells. */
	protected String row(String first, long bytes, String... others) {
		// Cell order is fixed: first, bar, formatted size, then the others as given, so row(name,
		// ovhd, count) yields four cells.
		StringBuilder builder = new StringBuilder("<tr class=\"item\"><td>").append(first).append("</td>").append(barCell(bytes))
				.append("<td>").append(bytes(bytes)).append("</td>");
		for (String other : others) {
			builder.append("<td>").append(other).append("</td>");
		}
		return builder.append("</tr>").toString();
	}

	/**
	 * Fills the section from duplicate-object statistics (null when the engine found none): the
	 * values with most overhead and the types of the duplicates. Returns the API summary's
	 * duplicates, the top values.
	 */
	protected List<Entity> fillDupObjects(SectionResponse section, DupObjStats stats, DuplicatesSummary summary) {
		List<Entity> duplicates = new ArrayList<>();
		// With no statistics the counts and overhead read zero and the summary gets zeros and an
		// empty list, while isDetected and the histograms keep whatever they held.
		if (stats == null) {
			section.totalCount = "0";
			section.uniqueCount = "0";
			section.overhead = sizeAndPercent(0);
			summary.setTotalCount(section.totalCount);
			summary.setUniqueCount(section.uniqueCount);
			summary.setWastedMemorySize(bytes(0));
			summary.setWastedMemoryPercentage(apiPercent(0));
			summary.setDuplicates(duplicates);
			return duplicates;
		}
		section.isDetected = isDetected(stats.dupObjsOvhd);
		section.totalCount = nf.format(stats.nObjs);
		section.uniqueCount = nf.format(stats.nUniqObjs);
		section.overhead = sizeAndPercent(stats.dupObjsOvhd);

		List<DupObject> top = new ArrayList<>();
		generator.filterTopDupObjects(stats.dupObjs, top);
		StringBuilder histogram = new StringBuilder();
		for (DupObject dupObject : top) {
			// The value is HTML-escaped for the table row but stored raw in the API entry.
			String value = hs.heap.getObjectForObjTableIdx(dupObject.objIdxInObjTable).valueAsString();
			histogram.append(row(escapeHtml(value), dupObject.ovhd, nf.format(dupObject.nInstances)));
			if (duplicates.size() < API_TOP_COUNT) {
				duplicates.add(new Entity(value, nf.format(dupObject.nInstances), bytes(dupObject.ovhd),
						apiPercent(dupObject.ovhd)));
			}
		}
		section.isHistogram = !top.isEmpty();
		section.histogram = histogram.toString();

		StringBuilder typeHistogram = new StringBuilder();
		// Columns per type: class name, bar and size of its overhead, object count, unique count.
		for (DupObjStats.DupObjType type : stats.dupObjTypes) {
			typeHistogram.append(row(escapeHtml(type.objClazz.humanFriendlyName), type.ovhd, nf.format(type.nObjs), nf.format(type.nUniqObjs)));
		}
		section.typeHistogram = typeHistogram.toString();

		summary.setTotalCount(section.totalCount);
		summary.setUniqueCount(section.uniqueCount);
		summary.setWastedMemorySize(bytes(stats.dupObjsOvhd));
		summary.setWastedMemoryPercentage(apiPercent(stats.dupObjsOvhd));
		summary.setDuplicates(duplicates);
		return duplicates;
	}

	/**
	 * Fills the section from bad-container statistics: one row per class and problem that wastes
	 * at least the smallest reported size, and the API summary with the top ones.
	 */
	protected InefficientSummary fillBadContainers(SectionResponse section, BadContainerStats stats) {
		// stats is dereferenced at once, so unlike in fillDupObjects it must not be null.
		section.isDetected = isDetected(stats.ovhd);
		section.totalCount = nf.format(stats.nObjs);
		section.inefficientCount = nf.format(stats.nBadObjs);
		section.overhead = sizeAndPercent(stats.ovhd);

		List<InefficientEntity> entities = new ArrayList<>();
		StringBuilder histogram = new StringBuilder();
		// The threshold is at least 1, so a zero or negative minReportedSize still yields a
		// positive limit.
		BadContainerStats.BadContainerRec[] top = stats.topBadContainers(Math.max(1, generator.minReportedSize));
		for (BadContainerStats.BadContainerRec rec : top) {
			String problem = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(rec.kind);
			String className = rec.clazz.humanFriendlyName;
			String share = generator.getPercent(rec);
			// Columns: class, bar and size of the overhead, the problem kind, then the object
			// count with the generator's percentage for this record.
			histogram.append(row(escapeHtml(className), rec.ovhd, problem, nf.format(rec.numObjs) + " (" + share + ")"));
			if (entities.size() < API_TOP_COUNT) {
				// The API text joins the raw class name, the share and the problem text, in that
				// order.
				entities.add(new InefficientEntity(className + ": " + share + " " + problem, bytes(rec.ovhd),
						apiPercent(rec.ovhd)));
			}
		}
		section.isHistogram = top.length > 0;
		section.histogram = histogram.toString();

		InefficientSummary summary = new InefficientSummary();
		summary.setTotal(section.totalCount);
		summary.setInefficientCount(section.inefficientCount);
		summary.setWastedMemorySize(bytes(stats.ovhd));
		summary.setWastedMemoryPercentage(apiPercent(stats.ovhd));
		summary.setInefficientEntities(entities);
		return summary;
	}

	protected static String escapeHtml(String s) {
		// String.valueOf turns null into the text null, so forHtmlContent always receives a
		// string.
		return SecurityUtil.forHtmlContent(String.valueOf(s));
	}
}
