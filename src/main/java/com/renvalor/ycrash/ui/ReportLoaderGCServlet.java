package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.ui.DiamondGCUploadServlet;
import com.renvalor.diamondgc.ui.MyGCReportServlet;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * GC variant of the report loader (yc-load-report-gc). It analyses the incident's GC log again
 * through MyGCReportServlet, which reads the log named by the stored answer's graph URL ("p"), and
 * judges the result by the session attribute the GC report page reads.
 */
public class ReportLoaderGCServlet extends ReportLoaderServlet {

    private static final Logger s_logger = LogManager.getLogger(ReportLoaderGCServlet.class);

    public static final String SUCCESS_URL = "/" + CrossOverServlet.REPORT_PAGE + "?";

    @Override protected ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception {

        // A result left in the session by an earlier report must not pass for this one.
        oRequest.getSession().removeAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);

        // Whatever doProcess writes to the mock response is discarded; only the session is used.
        new MyGCReportServlet().doProcess(oRequest, new MockHttpServletResponse());

        GCAnalysisResult result = (GCAnalysisResult) oRequest.getSession().getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
        return result != null ? ResultType.SUCCESS : ResultType.FAULT;

    }

    @Override protected Class getJSONResponseClass() {
        return GCEasyJSONResponse.class;
    }

    /**
     * FAULT adds fault=t to the no-data page; NO_DATA, null and any other value get the plain
     * no-data page.
     */
    @Override protected String getPrefixURL(ResultType resultType) {

        try {
            switch (resultType) {
                case SUCCESS:
                    return SUCCESS_URL;
                case FAULT:
                    return "/" + ReportURL.FAULT_GC_REPORT_URL;
                case NO_DATA:
                default:
                    return "/" + ReportURL.NO_DATA_GC_REPORT_URL;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute getPrefixURL: " + ExceptionUtil.getDetails(e));
        }
        return "/" + ReportURL.NO_DATA_GC_REPORT_URL;
    }

    @Override protected YCrashDataType dataType() {
        return YCrashDataType.GC;
    }

}
