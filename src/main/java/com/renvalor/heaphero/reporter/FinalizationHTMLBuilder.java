/*
 * Builds the web report's finalization section and, when asked, the API's
 * objects-waiting-finalization entry, from the retained memory and GC roots that HeapStats
 * gathered for objects not yet finalized. The object tree and the per-root table are built only
 * when there is retained memory and at least one root. Otherwise the tree is HeapHTMLBuilders.NONE
 * and the table is empty. Failures are logged and leave the section as far as it got.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectsWaitingFinalization;
import com.renvalor.heaphero.entity.web.FinalizationResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The report section on memory retained by objects that wait for their finalize() to run.
 */
public class FinalizationHTMLBuilder extends SectionHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(FinalizationHTMLBuilder.class);

	public FinalizationHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/**
	 * Fills report.finalizationResponse (retained memory, the roots that retain it, the object
	 * tree of the first) and, when apiResponse is given, its size and share of the heap.
	 */
	public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport,
			HttpServletRequest request) {
		try {
			FinalizationResponse section = webResponse.finalizationResponse;
			long retained = hs.unfinalizedObjsRetainedMemory;
			// hasRoots guards every later use of unfinalizedObjRoots, so a null or empty list is
			// never dereferenced or iterated.
			boolean hasRoots = retained > 0 && hs.unfinalizedObjRoots != null && !hs.unfinalizedObjRoots.isEmpty();
			// A negative retained figure is shown as zero, here and in the API entry alike.
			section.finalizationOverhead = sizeAndPercent(Math.max(0, retained));
			section.overhead = section.finalizationOverhead;
			// Counts the roots, not the objects they retain.
			section.totalCount = nf.format(hasRoots ? hs.unfinalizedObjRoots.size() : 0);
			section.isFinalizationTreeDetected = hasRoots;
			section.finalizationObjectTree = hasRoots ? heapHtmlBuilders.objectTreeHB.buildFinalizationObjectTree() : HeapHTMLBuilders.NONE;

			StringBuilder histogram = new StringBuilder();
			if (hasRoots) {
				for (ObjTreeNode.GCRoot root : hs.unfinalizedObjRoots) {
					long rootRetained = root.getRetainedMemForAllGens();
					// Stops at the first root below the smallest reported size, so the roots are
					// taken to come largest first and every root after it is left out.
					if (rootRetained < generator.memNums.minReportedSize) {
						break;
					}
					histogram.append(row(ObjectTreeHTMLBuilder.getRootNameString(root, hs, generator), rootRetained));
				}
			}
			section.histogram = histogram.toString();
			// isHistogram is false when no root reached the threshold, even though hasRoots is
			// true.
			section.isHistogram = histogram.length() > 0;

			if (apiResponse != null) {
				ObjectsWaitingFinalization waiting = new ObjectsWaitingFinalization();
				waiting.setSize(bytes(Math.max(0, retained)));
				waiting.setPercentage(apiPercent(Math.max(0, retained)));
				apiResponse.setObjectsWaitingFinalization(waiting);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build finalization section: " + ExceptionUtil.getDetails(e));
		}
	}
}
