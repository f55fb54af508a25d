/*
 * Supplies the heap-dump specifics for the report loading flow in ReportLoaderServlet: the JSON
 * class the stored result is parsed into, the data type that picks the stored file, and the JSP to
 * go to for each outcome. After the base class has copied the report URL's query parameters into
 * request attributes, loadAnalysisResultToSession runs MyHDReportServlet against a throwaway
 * response. It then judges success only by whether that run left an hdJsonResponse attribute in
 * the session.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.ui.MyHDReportServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.YCrashDataType;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletResponse;

public class ReportLoaderHDServlet extends ReportLoaderServlet {

    private static final Logger s_logger = LogManager.getLogger(ReportLoaderHDServlet.class);

    public static final String SUCCESS_URL = "/heap-report2_0.jsp?";

    @Override protected ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception {

        MyHDReportServlet hdReportServlet = new MyHDReportServlet();
        // The mock response absorbs whatever doProcess writes, so nothing reaches the real client
        // here and only the session side effect is used.
        MockHttpServletResponse response = new MockHttpServletResponse();
        hdReportServlet.doProcess(oRequest, response);

        WebResponse webResponse = (WebResponse) oRequest.getSession().getAttribute("hdJsonResponse");
        return webResponse != null ? ResultType.SUCCESS : ResultType.FAULT;

    }

    @Override protected Class getJSONResponseClass() {
        return HeapHeroJSONResponse.class;
    }

    @Override protected String getPrefixURL(ResultType resultType) {

        try {
            switch (resultType) {
                case SUCCESS:
                    return SUCCESS_URL;
                case FAULT:
                    // Adds fault=t so this URL differs from the NO_DATA one on the same page.
                    return "/yc-report-no-data.jsp?dumpType=hd&fault=t";
                case NO_DATA:
                default:
                    return "/yc-report-no-data.jsp?dumpType=hd";
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute getPrefixURL: " + ExceptionUtil.getDetails(e));
        }
        return "/yc-report-no-data.jsp?dumpType=hd";
    }

    @Override protected YCrashDataType dataType() {
        return YCrashDataType.HEAP_DUMP;
    }

}
