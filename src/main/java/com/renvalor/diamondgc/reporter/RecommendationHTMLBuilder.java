/*
 * Renders recommendation lists as HTML list items and tells whether a GC result carries any
 * recommendations at all.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecommendationHTMLBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(RecommendationHTMLBuilder.class);
	
	/**
	 * True when either the GC cause list or the heap size list holds at least one entry.
	 */
	public static boolean isRecommendationsPresent(GCAnalysisResult result) {
		return (isRecommendationsPresent(result.getGCCauseRecommendations()) || 
				isRecommendationsPresent(result.getJvmHeapSizeRecommendations()));
	}
	
	public static boolean isRecommendationsPresent(List<Recommendation> recommendations) {
		if (recommendations == null || recommendations.size() == 0) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Each recommendation becomes an li holding its problem statement, plus a Solution block when
	 * StringUtil accepts the solution as valid, followed by a line break. A null or empty list
	 * yields an empty string. So does any exception, which discards the items built so far.
	 */
	public static String getContent(List<Recommendation> recommendations) {
		try {
			if (recommendations == null || recommendations.size() == 0) return "";
			StringBuilder recContent = new StringBuilder();
			int count = 0;
			for (Recommendation rec:recommendations) {
				recContent.append("<li>")
				.append(rec.getProblemStatement());
				if (StringUtil.isValid(rec.getSolution())) {
					recContent.append("<br><br/><b>Solution: </b><br/>")
					.append(rec.getSolution())
					.append("<br/>");
				}
				recContent.append("</li>");
				recContent.append("<br/>");
			}
			return recContent.toString();
		} catch (Exception e) {
			s_logger.error("Recommendation HTML building failed: " + ExceptionUtil.getDetails(e));
		}
		return "";
	} 

}
