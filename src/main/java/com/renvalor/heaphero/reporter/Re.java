/*
 * Produces the HTML recommendation snippet for a problem type. Trial or free installs outside a
 * dashboard instance get a purchase notice; all others get a link built from SEE_REC and the
 * type's recommendation location.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Re {
    protected static final Logger s_logger = LogManager.getLogger(Re.class);
    public static final String SEE_REC = "<p>Please refer to our <a href=\"heap-recommendations\\%s\" target=\"_blank\" " +
            "style=\"color:#FB4D2A;text-decoration:underline;\"><u>recommendations.</u></a></p>";

    public static String getRecommendation(ProblemType pt, HttpServletRequest request) {
        try {
            if ((AppOffering.isTrial() || AppOffering.isFree()) && !CloudUtil.isDashboardInstance()) {
                return "<p>To see our recommendations, please purchase <a href=\"http://products.example/pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
            }

            // The ?y=t query is added only when AppOffering.isYCrashReport accepts the request,
            // and it goes after the location inside the %s slot.
            final String ycParam = AppOffering.isYCrashReport(request) ? "?y=t" : "";
            return String.format(SEE_REC, pt.getRecommendationLocation() + ycParam);
        } catch (Exception e) {
            s_logger.error("Failed to build Recommendation: " + ExceptionUtil.getDetails(e));
        }

        // Reached only after an exception, such as a null pt outside the purchase branch.
        return HeapHTMLBuilders.RE_FAILED;
    }


    /**
     * Ignores pt and always returns the purchase notice, whatever the offering.
     */
    public static String getRecommendation(ProblemType pt) {
        return "<p>To see our recommendations, please purchase <a href=\"http://products.example/pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
    }
}
