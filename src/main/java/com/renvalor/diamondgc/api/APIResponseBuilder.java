/*
 * Turns a finished GC analysis, a failure or a save-only result into the body the GC API returns.
 * Error and save-only answers go through buildBaseErrorResponse with a success flag. The full
 * answer fills a GCEasyJSONResponse with KPIs from the throughput and KPI builders, per-generation
 * sizes from JVMHeapStats, totals from GCStats and the log, and problems from the orchestrator. It
 * is then serialised with Gson or, for XML, through org.json. Sizes arrive in KB and are formatted
 * here.
 */
package com.renvalor.diamondgc.api;

import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.api.pojo.GCStatistics;
import com.renvalor.diamondgc.api.pojo.GenSize;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.api.pojo.JVMHeapSize;
import com.renvalor.diamondgc.api.pojo.KPI;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.GCThreshold;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.json.XML;

/**
 * Builds the GC API's answers, as JSON or as XML under the given root element.
 */
public class APIResponseBuilder extends BaseAPIResponseBuilder {

	/** The GC API's XML root, as GCAPIServlet names it. */
	private static final String XML_ROOT_ELEMENT = "gceasyResponse";

	/**
	 * @return the failure answer with msg as its reason and no details.
	 */
	public static Object buildErrorResponse(String msg, AcceptType acceptType, String xmlRootElement) {
		return buildErrorResponse(msg, null, acceptType, xmlRootElement);
	}

	/**
	 * @return the failure answer with msg as its reason and the given details.
	 */
	public static Object buildErrorResponse(String msg, String details, AcceptType acceptType, String xmlRootElement) {
		return buildBaseErrorResponse(new BaseJSONResponse(), msg, details, acceptType, xmlRootElement, Boolean.FALSE);
	}

	/**
	 * @return the failure answer with msg as its reason and the throwable's message as details.
	 */
	public static Object buildErrorResponse(Throwable e, String msg, AcceptType acceptType, String xmlRootElement) {
		// String.valueOf turns a null message into the text "null", while a null throwable leaves
		// the details null.
		return buildErrorResponse(msg, e == null ? null : String.valueOf(e.getMessage()), acceptType, xmlRootElement);
	}

	/**
	 * @return the answer to a save-only request: success with the report's address and no analysis.
	 */
	public static Object buildSaveOnlyResponse(String shareURL, AcceptType acceptType) {
		BaseJSONResponse response = new BaseJSONResponse();
		response.setWebReport(shareURL);
		// The save-only answer reuses the error builder but passes TRUE, so it is marked
		// successful and carries the report link.
		return buildBaseErrorResponse(response, "File saved", null, acceptType, XML_ROOT_ELEMENT, Boolean.TRUE);
	}

	/**
	 * The answer to an analysed log: the KPIs (throughput in %, pause times in ms), the allocated
	 * and peak size of each generation, the totals, the problems found and the graph images, with
	 * the web and PDF report links. Sizes are written in their own best unit, or all in mb when
	 * normalizedUnits is set.
	 *
	 * @return the answer serialised as JSON, or as XML under the root element "gceasyResponse".
	 */
	public static Object buildResponse(GCAnalysisResult result, String shareURL, GCThreshold threshold, AcceptType acceptType,
			boolean normalizedUnits, Graphs graphs, String pdfURL, HttpServletRequest request) {
		GCEasyJSONResponse response = new GCEasyJSONResponse();
		response.setIsSuccess(Boolean.TRUE);
		response.setGraphURL(shareURL);
		response.setWebReport(shareURL);
		response.setPDFReport(pdfURL);
		response.setGraphs(graphs);

		ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
		// The builder is processed first because the throughput figure is read back from it on the
		// next lines.
		throughputHTMLBuilder.process(result, request);
		KPI kpi = new KPI();
		kpi.setThroughputPercentage(KPIHTMLBuilder.calculateThroughputFloat(throughputHTMLBuilder));
		kpi.setAveragePauseTime(KPIHTMLBuilder.computeAvgLatency(result));
		kpi.setMaxPauseTime(KPIHTMLBuilder.computeMaxLatency(result));
		response.setGcKPI(kpi);

		JVMHeapStats heapStats = result.getJVMHeapStats();
		JVMHeapSize jvmHeapSize = new JVMHeapSize();
		jvmHeapSize.setYoungGen(genSize(heapStats.getYoungGenSize(), heapStats.getPeakYoungGenSize(), normalizedUnits));
		jvmHeapSize.setOldGen(genSize(heapStats.getOldGenSize(), heapStats.getPeakOldGenSize(), normalizedUnits));
		jvmHeapSize.setPermGen(genSize(heapStats.getPermGenSize(), heapStats.getPeakPermGenSize(), normalizedUnits));
		jvmHeapSize.setMetaSpace(genSize(heapStats.getMetaSpaceSize(), heapStats.getPeakMetaSpaceSize(), normalizedUnits));
		jvmHeapSize.setTotal(genSize(heapStats.getOverallSize(), heapStats.getPeakOverallSize(), normalizedUnits));
		response.setJvmHeapSize(jvmHeapSize);

		response.setGcStatistics(gcStatistics(result, normalizedUnits));

		List<Problem> problems = new ArrayList<Problem>();
		for (GCProblemType problemType : DiamondGCAnalysisOrchestrator.detectProblems(result, request)) {
			problems.add(new Problem(ProblemLevel.SEVERE, problemType.getDescription()));
		}
		// An empty problem list becomes null, so Gson leaves the field out of the JSON.
		response.setProblem(problems.isEmpty() ? null : problems);

		if (acceptType == AcceptType.XML) {
			// org.json builds the object from the response's getters, and XML.toString wraps it in
			// the root element. The JSON path instead uses Gson on the fields, with HTML escaping
			// off so characters such as '<' and '=' in links stay as written.
			return XML.toString(new JSONObject(response), XML_ROOT_ELEMENT);
		}
		return new GsonBuilder().disableHtmlEscaping().create().toJson(response);
	}

	/**
	 * Counts come straight from GCStats, and created bytes come from the log in KB. The allocation
	 * rate is left unset when the JVM duration is 0 or unknown.
	 */
	private static GCStatistics gcStatistics(GCAnalysisResult result, boolean normalizedUnits) {
		GCStats gcStats = result.getJVMHeapStats().getGCStats();
		GCStatistics statistics = new GCStatistics();
		statistics.setTotalGCCount(gcStats.getGcCount());
		statistics.setYoungGCCount(gcStats.getYoungGCCount());
		statistics.setFullGCCount(gcStats.getFullGCCount());
		statistics.setTotalReclaimedBytes(size(gcStats.getTotalReclaimedSize(), normalizedUnits));
		long createdKB = result.getGcLog().getTotalCreatedBytes();
		statistics.setTotalCreatedBytes(size(createdKB, normalizedUnits));
		long durationMs = GCUtil.rawJVMDuration(result.getGcLog());
		if (durationMs > 0) {
			// KB per ms times 1000 gives KB per second: 6,000,000 KB over 600,000 ms gives 10,000
			// KB/sec. That value is then written in the unit BytesFormatter prefers, or in mb when
			// normalised.
			float ratePerSecKB = createdKB * 1000f / durationMs;
			BytesFormatter.Format format = normalizedUnits ? BytesFormatter.Format.mb : BytesFormatter.preferedFormat(ratePerSecKB);
			statistics.setAvgAllocationRate(DataFormatter.decimalFormat(BytesFormatter.convertTo(ratePerSecKB, BytesFormatter.Format.kb, format))
					+ " " + format + "/sec");
		}
		return statistics;
	}

	/**
	 * Null when the generation is unknown (both sizes 0).
	 */
	private static GenSize genSize(Long allocatedKB, Long peakKB, boolean normalizedUnits) {
		// A generation is dropped only when both of its sizes are null or 0. One known size is
		// enough to report it, and the other then shows as 0.
		if ((allocatedKB == null || allocatedKB == 0) && (peakKB == null || peakKB == 0)) {
			return null;
		}
		return new GenSize(size(allocatedKB, normalizedUnits), size(peakKB, normalizedUnits));
	}

	/**
	 * Without normalisation, BytesFormatter picks a unit to suit each KB value. With it, every
	 * size is converted to mb and rounded by DataFormatter, so all sizes in one answer share a
	 * unit.
	 */
	private static String size(Long kb, boolean normalizedUnits) {
		long value = (kb == null) ? 0 : kb;
		if (!normalizedUnits) {
			return BytesFormatter.toString(value);
		}
		return DataFormatter.decimalFormat(BytesFormatter.convertTo(value, BytesFormatter.Format.mb)) + " " + BytesFormatter.Format.mb;
	}
}
