/*
 * Builds the large-classes table of the web report, a details page per class, and, when asked, the
 * API's list of largest classes. SelfMemObjClusterBuilder first computes reference chains for
 * high-memory classes. The class histogram is then sorted by each class's implementation-inclusive
 * size, and every class gets a row, a page title and its reference-chain HTML. A running counter
 * is both the id in the row's link and the key in classDetails, which ties each row to its page.
 * Exceptions are logged, and a failure for one class's chains only swaps them for
 * NO_REFERENCE_CHAINS.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.SelfMemObjClusterBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The report section on the classes whose instances take most memory, with a page per class that
 * shows the reference chains holding its instances.
 */
public class LargeClassesHTMLBuilder extends SectionHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(LargeClassesHTMLBuilder.class);

	public static final String CLASS_PAGE = "./heap-report-a-class.jsp?id=";
	public static final String NO_REFERENCE_CHAINS = "No reference chain holds a significant share of these instances.";

	public LargeClassesHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Fills report.largeClassesResponse: one row per class whose instances, with the memory their
	 * implementation holds, take at least the smallest reported size, largest first, each with its
	 * page. With apiResponse, the top classes go into its largeClasses.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, ProblemPrinter rcaReport, HttpServletRequest request) {
		try {
			SelfMemObjClusterBuilder smb = new SelfMemObjClusterBuilder(hs);
			// Has to run before buildReferenceChains below, which reads this builder's clusters
			// per class.
			smb.calculateRefChains(generator.memNums, generator.f);
			// The threshold is raised to at least 1 even when minReportedSize is zero or negative.
			List<ClassStats> classesBySize = hs.objHistogram().sortedByClassStatsMetrics(Math.max(1, generator.minReportedSize),
					cs -> cs.totalImplInclusiveSize.get());

			StringBuilder builder = new StringBuilder();
			Map<Integer, PageDetail> classDetails = new HashMap<>();
			List<Entity> largeClasses = new ArrayList<>();
			int counter = 0;
			for (ClassStats cs : classesBySize) {
				long size = cs.totalImplInclusiveSize.get();
				// The escaped name goes into the link and the page title, while the API entry uses
				// the raw name.
				String className = escapeHtml(cs.clazz.humanFriendlyName);
				String link = "<a target=\"_blank\" href=\"" + CLASS_PAGE + counter + ReportURL.ycParam(request) + "\"><u>" + className + " "
						+ HeapHTMLBuilders.LINK_ICON + "</u></a>";
				// Columns: linked name, bar and size of the inclusive memory, shallow instance
				// size, instance count.
				builder.append(row(link, size, bytes(cs.totalShallowInstanceSize), nf.format(cs.numInstances)));

				String title = "What holds " + nf.format(cs.numInstances) + " instances of " + className + " (" + sizeAndPercent(size) + ")?";
				classDetails.put(counter, new PageDetail(title, buildReferenceChains(smb, cs)));

				// Only the first five classes, which are the largest, go to the API.
				if (largeClasses.size() < API_TOP_COUNT) {
					largeClasses.add(new Entity(cs.clazz.humanFriendlyName, nf.format(cs.numInstances), bytes(size), apiPercent(size)));
				}
				counter++;
			}
			webResponse.largeClassesResponse.buildLargeClasses = builder.toString();
			webResponse.largeClassesResponse.setClassDetails(classDetails);
			if (apiResponse != null) {
				apiResponse.setLargeClasses(largeClasses);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build large classes section: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The engine's reference chains for a class with high memory, as its HTML, or a note when
	 * there are none.
	 */
	private String buildReferenceChains(SelfMemObjClusterBuilder smb, ClassStats cs) {
		try {
			List<FinalObjCluster>[] clusters = smb.getClustersForClass(cs.clazz);
			// A null array or two empty kinds mean there is nothing to print, so the note is
			// returned instead.
			if (clusters == null || (clusters[0].isEmpty() && clusters[1].isEmpty())) {
				return NO_REFERENCE_CHAINS;
			}
			return generator.getHighSelfMemClustersPrintout(clusters);
		} catch (Exception e) {
			s_logger.error("Failed to build reference chains of " + cs.clazz.humanFriendlyName + ": " + ExceptionUtil.getDetails(e));
			return NO_REFERENCE_CHAINS;
		}
	}
}
