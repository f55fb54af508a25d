/*
 * Loads a stored analysis result for the current request and routes the user to a report page
 * chosen by a subclass. doProcess finds the RCA storage directory and appends the subclass's data
 * file name. If that file exists, loadResultToSession parses its first line as JSON, copies the
 * graph URL's query parameters into request attributes and lets the subclass finish loading. The
 * resulting ResultType picks the page URL, which is either stored in the session or forwarded to.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ReportLoaderServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(ReportLoaderServlet.class);

    public static final String RETURN_URL = "returnURL";

    @Override public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) {

        ResultType resultType = ResultType.NO_DATA;

        try {

            StoreMan storeMan = StoreMan.getInstance(request);

            // Cleared first so a fault message from an earlier request in the same session does
            // not show on this report; handleFault may set it again during loading.
            request.getSession().removeAttribute("faultDetails");

            String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();

            String jsonFilePath = dirPath + dataType().fileName();

            resultType = storeMan.doesFileExist(jsonFilePath) ?
                    loadResultToSession(request, jsonFilePath) :
                    ResultType.NO_DATA;

            s_logger.info("Result Type: " + resultType);

            String prefixURL = getPrefixURL(resultType);

            String url = ReportURL.suffixURL(prefixURL, request);

            // When TContext has a storage path, the page URL is only recorded in the session under
            // returnURL for later use instead of forwarding now.
            if (StringUtil.isValid(TContext.storagePath())) {
                request.getSession().setAttribute(RETURN_URL, url);
            } else {
                getServletConfig().getServletContext().getRequestDispatcher(url).forward(request, response);
            }

        } catch (Exception e) {
            s_logger.error("Failed to load doProcess: " + ExceptionUtil.getDetails(e));
            // Any failure, including a failed forward, becomes an IllegalArgumentException with a
            // generic message, so the details appear only in the log.
            throw new IllegalArgumentException("Failed to handle your request");
        }

    }

    protected abstract String getPrefixURL(ResultType resultType);

    protected abstract YCrashDataType dataType();

    protected abstract ResultType loadAnalysisResultToSession(HttpServletRequest oRequest) throws Exception;

    protected abstract Class getJSONResponseClass();

    protected ResultType loadResultToSession(HttpServletRequest oRequest, String filePath) {

        List<String> content = null;

        try {

            StoreMan storeMan = StoreMan.getInstance(oRequest);

            content = storeMan.read(filePath);

            // Only the first line of the file is parsed; an empty file makes get(0) throw, which
            // lands in the fault path below.
            BaseJSONResponse jsonResponseObj = (BaseJSONResponse) new Gson().fromJson(content.get(0), getJSONResponseClass());

            populateORequest(oRequest, jsonResponseObj);

            return loadAnalysisResultToSession(oRequest);

        } catch (Exception e) {
             s_logger.error("Failed to load" + dataType() + " AnalysisResultToSession, because: " + ExceptionUtil.getDetails(e));
             // content is still null if the read itself failed, and handleFault then returns
             // without setting anything.
             handleFault(oRequest, content);
            return ResultType.FAULT;

        }
    }

    public static final String DETAILS = "\"details\": \"";
    public static final int DETAILS_LEN = DETAILS.length();
    public static final String END_TEXT = "\"";
    public static final String FAULT_DETAILS = "faultDetails";

    /**
     * Scans the lines in order and keeps in the session the first valid value ParserUtil.plough
     * returns for the DETAILS start marker and closing-quote end text; errors are logged and
     * swallowed so the caller still returns FAULT.
     */
    protected static void handleFault(HttpServletRequest request, List<String> content) {

        try {
            if (content == null || content.size() == 0) {
                return;
            }

            for (String line : content) {
                String fault = ParserUtil.plough(line, DETAILS, DETAILS_LEN, END_TEXT);
                if (StringUtil.isValid(fault)) {
                    request.getSession().setAttribute(FAULT_DETAILS, fault);
                    return;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to handle Fault: " + ExceptionUtil.getDetails(e));
        }

    }

    /**
     * Splits the text after the ? of the graph URL on & and then on =, setting each name as a
     * request attribute; a pair a=1 sets attribute a to "1", and only the first two tokens of each
     * pair are used.
     */
    public static void populateORequest(HttpServletRequest oRequest, BaseJSONResponse jsonResponse) {

        String webReportURL = jsonResponse.getGraphURL();

        String parameters = ParserUtil.plough(webReportURL, "?", 1);

        String[] keyValues = parameters.split("&");

        for (String keyValue : keyValues) {
            String[] tokens = keyValue.split("=");
            oRequest.setAttribute(tokens[0], tokens[1]);
        }

    }
}
