/*
 * Helpers for the web layer around heap-dump reports. They serialise a WebResponse to its JSON
 * file and derive the heap dump path from that file name. They also compare a response's timestamp
 * with a fixed cutoff and choose between the MAT report and the heap report for a request. Every
 * method catches its own exceptions, logs them, and returns null or false instead of throwing.
 */
package com.renvalor.heaphero.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.matpower.invoke.MatInvoker;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.reporter.WebResponseBuilder;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebResponseUtil {

    /**
     * Logs under WebResponseBuilder's name, so entries from these helpers appear under that class.
     */
    private static final Logger s_logger = LogManager.getLogger(WebResponseBuilder.class);
    public static final String REPORT_TYPE = "reportType";
    public static final String MAT_REPORT = "matReport";
    public static final String HEAP_REPORT = "heapReport";

    /**
     * Cutoff parsed with the same pattern as response timestamps; timestampExpired compares
     * responses against it.
     */
    public static Calendar EXPIRATION_DATE = buildDate("2020-11-11-00:00:00");

    public static void writeToDisk(WebResponse webResponse, HDMetaData metaData) {
        try {
            // HTML escaping is turned off so the embedded HTML link markup is written literally,
            // not as unicode escapes.
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();

            String json = gson.toJson(webResponse);
            FileUtil.writeReport(metaData.getLocalJSONFilePath(), json);
            s_logger.info("Writing to :" + metaData.getLocalJSONFilePath());
        } catch (Exception e) {
            // A failed write is only logged, and callers get no signal of it.
            s_logger.error("Failed to write to disk: " + ExceptionUtil.getDetails(e));
        }
    }

    public static String getHeapDumpFilePath(String jsonFilePath) {
        try {
            // Cuts at the first ".json". For example, "/r/a.hprof.json" yields "/r/a.hprof" in the
            // enterprise offering and "/r/a.hprof--" otherwise.
            int endIndex = jsonFilePath.indexOf(".json");

            if (endIndex == -1) {
                return null;
            }

            String heapDumpPath = jsonFilePath.substring(0, endIndex);
            if (AppOffering.isEnterprise()) {
                return heapDumpPath;
            }

            return heapDumpPath + "--";
        } catch (Exception e) {
            s_logger.error("Failed to getHeapDumpFilePath(): " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static boolean timestampExpired(WebResponse webResponse) {

        // A missing or unparsable timestamp counts as not expired.
        if (webResponse.timestamp == null) {
            return Boolean.FALSE;
        }

        Calendar webResponseCalendar = buildDate(webResponse.timestamp);
        if (webResponseCalendar == null) {
            return Boolean.FALSE;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        s_logger.info("WebResponse: " + dateFormat.format(webResponseCalendar.getTime()) + ", EXPIRATION_DATE: " + dateFormat.format(EXPIRATION_DATE.getTime()));
        // True only when the response time is strictly earlier than the cutoff.
        return webResponseCalendar.before(EXPIRATION_DATE);
    }

    public static Calendar buildDate(String string) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            // Parses in the JVM's default time zone, and input that does not match the pattern
            // yields null.
            Date date = formatter.parse(string);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        } catch (Exception e) {
            s_logger.error("Failed to build Date: " + string + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static ReportResponse selectToolResponse(HttpSession session, HttpServletRequest request) {
        try {
            WebResponse webResponse = (WebResponse) session.getAttribute("hdJsonResponse");
            // A missing "hdJsonResponse" session attribute causes a NullPointerException here,
            // which is caught, so the method returns null.
            return isEclipseMat(request) ? webResponse.matReportResponse : webResponse.heapReportResponse;
        } catch (Exception e) {
            s_logger.error("Failed to select tool: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static boolean isEclipseMat(HttpServletRequest request) {
        try {
            // An absent reportType parameter defaults to the heap report.
            String reportType = request.getParameter(REPORT_TYPE) != null ? request.getParameter(REPORT_TYPE) : HEAP_REPORT;

            // In dual-process mode, MAT is chosen only when the request asks for it explicitly.
            if (PowerBroker.isDualProcessConfigured() && MatInvoker.isMatHomeConfigured()) {
                return reportType.equals(MAT_REPORT);
            }

            // Otherwise MAT is used whenever its home is configured, whatever the request asks
            // for.
            if (!MatInvoker.isMatHomeConfigured()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            s_logger.error("Failed to get report type: " + ExceptionUtil.getDetails(e));
            return false;
        }
    }

    public static String matParam() {
        // Produces "&reportType=matReport" only in dual-process mode, since only then does the
        // parameter change the choice.
        return PowerBroker.isDualProcessConfigured() ? "&" + REPORT_TYPE + "=" + MAT_REPORT : "";
    }


}
