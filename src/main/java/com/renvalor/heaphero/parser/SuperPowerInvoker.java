/*
 * Drives the superpower engine from the dump file to the finished report. invoke reads the dump
 * into a Heap, analyses it into HeapStats, wraps those stats in HeapHTMLBuilders and builds the
 * statistics section first. runSectionJobs then runs one job per remaining section on the shared
 * single-worker executor. Only after that are the reference chain summaries copied and the API
 * summary built, and the Heap is closed in a finally block whatever happens.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.framework.executor.JobResult;
import com.renvalor.heaphero.api.JsonBuilderSuperPower;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;
import com.renvalor.heaphero.reporter.jobs.BoxedRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicateObjectsRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicatePrimitiveArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.DuplicateStringsRBJob;
import com.renvalor.heaphero.reporter.jobs.FinalizationRBJob;
import com.renvalor.heaphero.reporter.jobs.ICollectionsRBJob;
import com.renvalor.heaphero.reporter.jobs.IObjectArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.IPrimitiveArraysRBJob;
import com.renvalor.heaphero.reporter.jobs.LargeClassesRBJob;
import com.renvalor.heaphero.reporter.jobs.LargeObjectsRBJob;
import com.renvalor.heaphero.reporter.jobs.ObjectsHeaderRBJob;
import com.renvalor.heaphero.reporter.jobs.OthersSectionRBJob;
import com.renvalor.heaphero.superpower.Main;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.util.ExceptionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the superpower engine on a heap dump and builds every section of its report, and the API
 * summary, from what the engine found.
 */
public class SuperPowerInvoker {

	public static Logger s_logger = LogManager.getLogger(SuperPowerInvoker.class);

	/** How long the section jobs may take together. */
	public static final long REPORT_TIMEOUT_MS = 60L * 60 * 1000;

	/**
	 * One worker: the section builders read and extend the engine's cluster state, which is not
	 * thread-safe, so the jobs run one after another.
	 */
	private static final FastThreadExecutor s_executor = new FastThreadExecutor("HeapReportBuilder", 1, 1, 64);

	/**
	 * Reads and analyses the dump, fills report (every section, the reference chains) and, when
	 * apiResponse is given, the API summary. The dump file is closed before returning.
	 *
	 * @throws Exception when the dump can't be read or analysed
	 */
	public static void invoke(String hdFilePath, ProblemPrinter rcaReport, HttpServletRequest request, ReportResponse report,
			HeapHeroJSONResponse apiResponse) throws Exception {
		Flags flags = new Flags(Main.VERSION, true);
		// Declared outside the try so the finally block can close it; it stays null when readDump
		// throws, and then nothing is closed.
		Heap heap = null;
		try {
			// The start time covers reading, analysis and report building, so the second log line
			// shows the total.
			long startTime = System.currentTimeMillis();
			heap = Main.readDump(new File(hdFilePath), flags);
			HeapStats hs = Main.analyzeDump(heap, flags);
			s_logger.info("Heap dump read and analysed in: " + (System.currentTimeMillis() - startTime));

			HeapHTMLBuilders builders = new HeapHTMLBuilders(hs);
			// The statistics section is built first and directly, then fillHeapDetails adds the
			// heap details to that same object.
			report.heapStatsResponse = WebResponseBuilder.buildHeapStatisticsSection(builders, request);
			builders.statsHB.fillHeapDetails(report.heapStatsResponse);
			// summariesMap is read only after runSectionJobs returns, when the section builders
			// have collected their chains into refChainHB.
			runSectionJobs(report, apiResponse, builders, rcaReport, request);
			// Kept in the report, so the reference chain pages still open when it is reloaded from JSON.
			report.summariesMap = builders.refChainHB.summariesMap;
			report.processor = PowerBroker.Type.SUPER_POWER;

			if (apiResponse != null) {
				// Built last, from the same builders the section jobs used, and only for API
				// callers.
				JsonBuilderSuperPower.build(builders, rcaReport, apiResponse);
			}
			s_logger.info("Heap report built in: " + (System.currentTimeMillis() - startTime));
		} finally {
			if (heap != null) {
				// Closing in finally also releases the dump file when reading or analysis fails.
				heap.close();
			}
		}
	}

	/**
	 * Runs one job per report section. A failed section is logged; the others still fill the report.
	 */
	private static void runSectionJobs(ReportResponse report, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders builders,
			ProblemPrinter rcaReport, HttpServletRequest request) {
		List<Job> jobs = new ArrayList<>();
		// Each job gets the same report, apiResponse, builders, rcaReport and request; the jobs
		// differ only in the section they build.
		jobs.add(new LargeClassesRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new LargeObjectsRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new ObjectsHeaderRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new DuplicateStringsRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new DuplicateObjectsRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new DuplicatePrimitiveArraysRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new ICollectionsRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new IObjectArraysRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new IPrimitiveArraysRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new BoxedRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new FinalizationRBJob(report, apiResponse, builders, rcaReport, request));
		jobs.add(new OthersSectionRBJob(report, apiResponse, builders, rcaReport, request));

		// REPORT_TIMEOUT_MS, 60 × 60 × 1000 ms or one hour, bounds all twelve jobs together. The
		// results are matched to jobs by index, so the log below names the job at the same
		// position.
		List<JobResult> results = s_executor.executeJobs(jobs, REPORT_TIMEOUT_MS);
		for (int i = 0; i < results.size(); i++) {
			try {
				// getResult surfaces a job's failure as an exception, which is logged with the
				// job's class name. The loop then goes on, so one broken section leaves the rest
				// of the report intact.
				results.get(i).getResult();
			} catch (Exception e) {
				s_logger.error("Failed to build report section " + jobs.get(i).getClass().getSimpleName() + ": "
						+ ExceptionUtil.getDetails(e));
			}
		}
	}
}
