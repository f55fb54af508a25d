/*
 * Serves stored crash records (thread dump, GC or heap dump) back to an authorised caller.
 * doProcess works out the accept type, authorises through BaseAPIServlet and gets the data type
 * from YCReceiverServlet. It then finds the stored file under the RCA workflow folder and writes
 * its lines joined into one string. Other data types get the fixed NO_DATA reply. Any exception
 * becomes an error response in the negotiated format.
 */
package com.renvalor.ycrash.api;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCReaderServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(YCReceiverServlet.class);
    public static final String NO_DATA = "no data found!";
    public static final String ROOT_ELEMENT = "ycrashReader";
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            AcceptType acceptType = BaseAPIServlet.acceptType(request);
            s_logger.info("Accept Type: " + acceptType);
            StoreMan storeMan = StoreMan.getInstance(request);
            // When authorisation fails, the method returns without writing anything further to the
            // response.
            AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, ROOT_ELEMENT);
            if (! authData.isAuthorized()) {
                return;
            }
            YCrashDataType dataType = YCReceiverServlet.getDataType(request);
            s_logger.info("Received request for: " + dataType.getText());
            switch (dataType) {
                case THREAD_DUMP:
                case GC:
                case HEAP_DUMP:
                    // The storage folder is computed for the RCA workflow, and the file path
                    // depends on the data type, so each type reads its own record.
                    StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
                    String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, dataType);
                    List<String> content = storeMan.read(storageFilePath);
                    StringBuilder singleLineContent = new StringBuilder();
                    // A null read gives an empty reply rather than NO_DATA.
                    if (content != null) {
                        for (String topHLine : content) {
                            // Each line is prefixed with a newline, so lines "a" and "b" become
                            // "\na\nb" and the output always starts with a line break.
                            singleLineContent.append("\n").append(topHLine);
                        }
                    }
                    HttpResponseUtil.writeResponse(response, singleLineContent.toString(), acceptType);
                    break;
                default:
                    HttpResponseUtil.writeResponse(response, NO_DATA, acceptType);
            }
        } catch (Exception e) {
            s_logger.error("Failed to received data: " + ExceptionUtil.getDetails(e));
            // The accept type is worked out again because the one from the try block is out of
            // scope here.
            BaseAPIServlet.writeErrorResponse(response, e, "Failed to handle the request", BaseAPIServlet.acceptType(request), ROOT_ELEMENT);
        }
    }
}
