/*
 * Holds the request open until a heap dump report exists, then replies fileFound, or fileNotFound
 * once the polling limit runs out. fileTracker checks ReportURL.doesHDReportExist every INTERVAL
 * milliseconds, so the request thread stays blocked for the whole wait.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrackHDAnalysisServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(TrackHDAnalysisServlet.class);

    public static final String FILE_FOUND = "fileFound";
    public static final String FILE_NOT_FOUND = "fileNotFound";
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    public static final long TOTAL_CHECK_TIME = 60 * 60 * 1000;
    public static final int INTERVAL = 2000;

    @Override public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        try {
            boolean isFileTracked = fileTracker(request);

            if (isFileTracked) {
                response.setContentType("application/text");
                response.getWriter().write(FILE_FOUND);
            } else {
                response.setContentType("application/text");
                response.getWriter().write(FILE_NOT_FOUND);
            }
        } catch (Exception e) {
            // An interrupted sleep also lands here and is only logged, so the client gets no reply
            // body.
            s_logger.error("Failed to find file: " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Counts only sleep time, not the time the checks take, so with 2,000 ms steps it makes at
     * most 1,800 checks (3,600,000 / 2,000), and the real wait can exceed one hour.
     */
    public boolean fileTracker(HttpServletRequest request) throws InterruptedException {
        long totalCheckTime = 0;

        while (totalCheckTime  < TOTAL_CHECK_TIME) {
            if (ReportURL.doesHDReportExist(null, request)) {
                return true;
            }
            Thread.sleep(INTERVAL);
            totalCheckTime += INTERVAL;
        }

        s_logger.info("HD analysis not completed with in stiuplated time");
        return false;
    }

}
