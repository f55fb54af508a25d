/*
 * Picks the heading, message and icon of a panel that invites the user to subscribe, based on how
 * many GC problems were found. The three values stay null until process runs and are read back
 * through displayMessage, heading and icon.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PremiumFeatureHTMLBuilder {
	
	public static final Logger s_logger = LogManager.getLogger(PremiumFeatureHTMLBuilder.class);
	public static final String REC_BUTTON_PREFIX = "</br></br><a target='_blank'  class='btn btn-info btn-block' role='button' href='";
	
	public static final String PAID_SUBSCRIBER_BUTTON = REC_BUTTON_PREFIX + "gc-subscription.jsp" +
	"'>Select Plan</a>";
	
	/**
	 * PROBLEM_STATEMENT opens a bold run that PROBLEM_STATEMENT_SUFFIX closes, with an optional
	 * count placed between them.
	 */
	public static final String PROBLEM_STATEMENT = "<p class='lead g-mb-20 g-mb-0--md font-18'>"
			+ "Our Machine Learning algorithms have identified <b>";
	
	public static final String PROBLEM_STATEMENT_SUFFIX =  "memory problems</b>. To see the problems and recommended solutions become our paid subscriber.</p>";
	
	public static final String OPTIMIZATION_STATEMENT = "<p class='lead g-mb-20 g-mb-0--md font-18'>"
			+ "Our Machine Learning algorithms have identified memory optimization recommendations. To see those recommendations become our paid subscriber.</p>";
	
	public static final String PROBLEM_DETECTED = "Problem detected";
	public static final String PROBLEMS_DETECTED = "problems detected";
	public static final String OPTIMIZATION_RECOMMENDATION = "Recommendations";
	
	private String message;
	private String heading;
	private String icon;
	
	public String displayMessage() {
		return message;
	}
	
	public String heading() {
		return heading;
	}
	
	public String icon() {
		return icon;
	}
	
	/**
	 * One problem gives a fixed heading and a message with no count. More than one puts the count
	 * into both, so 3 problems give the heading 3 problems detected and a message naming 3 memory
	 * problems. A null or empty list, or an exception, falls through to the optimization
	 * recommendation panel with a lightbulb icon.
	 */
	public void process(List<GCProblemType> gcProblems, GCAnalysisResult result) {
		try {
			if (gcProblems != null) {
				if (gcProblems.size() == 1) {
					 this.heading = PROBLEM_DETECTED;
					 this.message = PROBLEM_STATEMENT + PROBLEM_STATEMENT_SUFFIX;
					 this.icon = "<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
					 return;
				}
				if (gcProblems.size() > 1)  {
					 this.heading = gcProblems.size() + " " +  PROBLEMS_DETECTED;
					 this.message =PROBLEM_STATEMENT + gcProblems.size()+ " " +  PROBLEM_STATEMENT_SUFFIX;
					 this.icon = "<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
					 return;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute displayMessage: " + ExceptionUtil.getDetails(e));
		}
		this.heading = OPTIMIZATION_RECOMMENDATION;
	    this.message = OPTIMIZATION_STATEMENT;
		this.icon = "<i class=\"fa fa-lightbulb-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
	}
}
