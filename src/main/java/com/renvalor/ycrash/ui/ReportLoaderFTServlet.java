package com.renvalor.ycrash.ui;

import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockRequestDispatcher;

/**
 * Thread-dump variant of the report loader (yc-load-report-ft). It analyses the incident's thread
 * dumps again through MyThreadURLGeneratorServlet, which reads the dumps named by the stored
 * answer's graph URL ("1LineFilePath"), and opens the page that servlet chooses: the single
 * report of one dump, or the one OpeningPageComputer picks for several.
 */
public class ReportLoaderFTServlet extends ReportLoaderServlet {

    private static final Logger s_logger = LogManager.getLogger(ReportLoaderFTServlet.class);

    /** The page chosen by the last load on this thread, read once by getPrefixURL. */
    private static final ThreadLocal<String> s_page = new ThreadLocal<String>();

    @Override protected ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception {

        // A result left in the session by an earlier report must not pass for this one.
        oRequest.getSession().removeAttribute(FastThreadHTMLReporter.ANALYSIS_RESULT + 1);

        // The servlet's forward is only recorded in the mock response, which gives the page to open.
        HttpServletRequest request = new HttpServletRequestWrapper(oRequest) {
            @Override public RequestDispatcher getRequestDispatcher(String path) {
                return new MockRequestDispatcher(path);
            }
        };
        MockHttpServletResponse response = new MockHttpServletResponse();
        new MyThreadURLGeneratorServlet().doProcess(request, response);

        if (oRequest.getSession().getAttribute(FastThreadHTMLReporter.ANALYSIS_RESULT + 1) == null) {
            return ResultType.FAULT;
        }
        s_page.set(response.getForwardedUrl());
        return ResultType.SUCCESS;

    }

    @Override protected Class getJSONResponseClass() {
        return FastThreadJSONResponse.class;
    }

    /**
     * SUCCESS gives the page the load chose (the first dump's report when none is known); FAULT
     * adds fault=t to the no-data page; NO_DATA, null and any other value get the plain no-data
     * page.
     */
    @Override protected String getPrefixURL(ResultType resultType) {

        String page = s_page.get();
        s_page.remove();
        try {
            switch (resultType) {
                case SUCCESS:
                    page = page != null ? page : MyThreadURLGeneratorServlet.SINGLE_REPORT_PAGE;
                    // suffixURL joins with '&' unless the prefix ends with '?'
                    return page.contains("?") ? page : page + "?";
                case FAULT:
                    return "/" + ReportURL.FAULT_FT_REPORT_URL;
                case NO_DATA:
                default:
                    return "/" + ReportURL.NO_DATA_FT_REPORT_URL;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute getPrefixURL: " + ExceptionUtil.getDetails(e));
        }
        return "/" + ReportURL.NO_DATA_FT_REPORT_URL;
    }

    @Override protected YCrashDataType dataType() {
        return YCrashDataType.THREAD_DUMP;
    }

}
