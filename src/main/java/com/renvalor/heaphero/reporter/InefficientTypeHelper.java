/*
 * Converts the engine's problem clusters into ReferenceChain objects and renders them as HTML
 * table rows. buildReferenceChains prints each cluster's reverse chain from the heap into a
 * FormattedOutputBuffer and hands that text, with the cluster's summary and table, to
 * RefChainParser. buildReferenceHistogram then writes one linked row per chain. A row's link id is
 * the chain's position in the list, so the id only identifies a chain within that same list.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.superpower.report.FormattedOutputBuffer;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns the engine's clusters of a problem into reference chains (the paths from a GC root to
 * the objects that have the problem) and renders them as the rows of a section's table.
 */
public class InefficientTypeHelper {
	protected static final Logger s_logger = LogManager.getLogger(InefficientTypeHelper.class);

	/** The page that shows one reference chain: ?id=&lt;index&gt;&amp;type=&lt;ProblemType code&gt;. */
	public static final String TYPE_PAGE = "./heap-report-a-type.jsp?id=";

	/**
	 * One chain per cluster: first the full reference chains (clusters[0]), then the expensive data
	 * fields (clusters[1]). A cluster whose text can't be parsed is left out.
	 */
	public static List<ReferenceChain> buildReferenceChains(ReportGenerator generator, HeapStats hs, List<FinalObjCluster>[] clusters,
			ProblemType pt) {
		List<ReferenceChain> referenceChains = new ArrayList<>();
		// Null entries of the array are skipped, so either kind may be absent.
		for (List<FinalObjCluster> kind : clusters) {
			if (kind == null) {
				continue;
			}
			for (FinalObjCluster cluster : kind) {
				// Each cluster is tried on its own: a failure is logged and the loop moves on, and
				// a null parse result is dropped, so the list can be shorter than the number of
				// clusters.
				try {
					FormattedOutputBuffer buffer = new FormattedOutputBuffer();
					// Objects that other chains may also hold come with the table of those chains.
					String extra = cluster.matchingClusters != null ? generator.getMatchingClustersTablePrintout(cluster) : null;
					buffer.printReverseRefChain(cluster.aggrParent.getReverseChain(hs.heap, generator.f), extra, extra != null);
					String objectTree = buffer.getOutput();
					// Duplicate-string clusters have their own summary format and so their own
					// parser.
					ReferenceChain referenceChain = pt == ProblemType.DUPLICATE_STRINGS
							? RefChainParser.parseDuplicateSummaryText(cluster.summary, objectTree, cluster.table)
							: RefChainParser.parseRefChain(cluster.summary, objectTree, cluster.table);
					if (referenceChain != null) {
						referenceChains.add(referenceChain);
					}
				} catch (Exception e) {
					s_logger.error("Failed to build reference chain of " + pt + ": " + ExceptionUtil.getDetails(e));
				}
			}
		}
		return referenceChains;
	}

	/**
	 * One row per chain: the chain's first node and problem, linked to its page, its share of the
	 * heap and its size.
	 */
	public static String buildReferenceHistogram(List<ReferenceChain> referenceChains, ProblemType pt, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		// A null list yields an empty string, as an empty list does.
		if (referenceChains == null) {
			return builder.toString();
		}
		for (int id = 0; id < referenceChains.size(); id++) {
			ReferenceChain chain = referenceChains.get(id);
			// Adds a missing percent sign: "12.5" becomes "12.5%" and "12.5%" stays as it is; a
			// null percentage stays null and StringBuilder appends it as the text null.
			String percentage = chain.percentage == null || chain.percentage.endsWith("%") ? chain.percentage : chain.percentage + "%";
			// Without problem text the link shows only the chain's first node.
			String text = chain.referenceTreeFirstNode + (chain.problemText != null ? ": " + chain.problemText : "");
			builder.append("<tr class=\"item\"><td><a target=\"_blank\" href=\"").append(TYPE_PAGE).append(id).append("&type=")
					.append(pt.getCode()).append(ReportURL.ycParam(request)).append("\"><u>").append(text).append(" ")
					.append(HeapHTMLBuilders.LINK_ICON).append("</u></a></td>")
					.append("<td>").append(percentage).append("</td>")
					.append("<td>").append(chain.size).append("</td></tr>");
		}
		return builder.toString();
	}
}
