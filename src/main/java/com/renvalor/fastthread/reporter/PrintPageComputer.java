/*
 * Works out the relative URL of the printer-friendly report page. A ComparativeAnalysisResult
 * attribute in the session selects the multi-dump page; otherwise dump 1 of the single report is
 * used. A secure request repeats its security parameter, and a report flagged by isYCrashReport
 * also appends ReportURL's parameters. On any exception it logs the error, tries to send the user
 * to an error page about an expired session, and returns an empty string.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrintPageComputer {
    private static final Logger s_logger = LogManager.getLogger(PrintPageComputer.class);
    //takes a decision on which printer friendly page to return, for multi-input or single dump reports
    public static String printPageURL (HttpServletRequest request, HttpServletResponse response) {

        try {
            HttpSession session = request.getSession();
            Object obj = session.getAttribute("ComparativeAnalysisResult");
            // Stays empty for non-secure requests, so their URLs gain nothing. If the parameter is
            // absent, concatenation writes the text "null".
            String securityParam="";
            if (AppOffering.isSecure(request)) {
                securityParam = "&" + AppOffering.S_PARAM_KEY +"=" +  request.getParameter(AppOffering.S_PARAM_KEY);
            }
            // The presence of the comparative result in the session is the only thing that decides
            // between multi-dump and single-dump printing.
            if (obj!=null) { //multi-input and comparative view is available
                if (AppOffering.isYCrashReport(request)) {
                    return "./ft-thread-report-multi.jsp?isPrinterFriendly=true" + securityParam   +"&" + ReportURL.getReportParameters(request);
                } else {
                    return "./ft-thread-report-multi.jsp?isPrinterFriendly=true" + securityParam   ;
                }
            } else { //single dump
                if (AppOffering.isYCrashReport(request)) {
                    // Single-dump printing always uses dumpId=1, whichever dump was being viewed.
                    return "./ft-thread-report.jsp?dumpId=1&isPrinterFriendly=true" + securityParam   +"&" + ReportURL.getReportParameters(request);
                } else {
                    return "./ft-thread-report.jsp?dumpId=1&isPrinterFriendly=true" + securityParam   ;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute printPageURL: " + ExceptionUtil.getDetails(e));
            try {
                // Every failure is shown to the user as an expired session, whatever its real
                // cause.
                UserErrorUtil.routeToErrorPage("Sorry, your session has expired. If you would like to view the report, please upload your file once again!", request, response, App.FAST_THREAD);
            } catch (Exception e2) {
                s_logger.error("Failed to route to Error Page: " + ExceptionUtil.getDetails(e2));
            }
            // The empty string is returned whether or not routing to the error page worked, so
            // callers must handle it.
            return "";
        }

    }
}
