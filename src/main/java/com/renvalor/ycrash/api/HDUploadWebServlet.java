/*
 * Takes a heap dump uploaded from a browser form and hands it to YCReceiverServletHeap in the same
 * thread, using Spring mock request and response objects in place of an HTTP call. The mock
 * request carries the parent's parameters, server and client details, the uploaded Part as the
 * "part" attribute, and the org. The receiver's JSON reply then becomes a redirect. A "webReport"
 * URL leads straight to the report; anything else goes to the error page with Base64-encoded
 * details. On a receiver instance the error page is prefixed with the dashboard host URL.
 */
package com.renvalor.ycrash.api;

import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

@MultipartConfig
public class HDUploadWebServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(HDUploadWebServlet.class);

    public static final String ERROR_MSG = "Sorry! Failed to analyze your heap dump.";

    public static final String ERROR_PAGE = "/error.jsp";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }
    
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	
    	List<String> fileNames = new ArrayList<>();
    	
    	try {
    		// The mock request carries the copied parameters, the uploaded part and the org, which
    		// are everything the receiver reads.
    		MockHttpServletRequest mockRequest = buildRequest(request);
    		MockHttpServletResponse mockResponse = new MockHttpServletResponse();
    		// The call is synchronous, and the receiver's whole output is captured in mockResponse
    		// for parsing below.
    		new YCReceiverServletHeap().doPost(mockRequest, mockResponse);
    		
    		//read response from the heap receiver
    		String heapResponseStr = mockResponse.getContentAsString();
    		
    		String details = null;
	 		// An empty reply skips the parsing and falls through to the default error message.
	 		if(StringUtil.isValid(heapResponseStr)){
	 			JSONObject heapResponse = new JSONObject(heapResponseStr);
	 			
	 			//redirect to the report on success, otherwise collect the fault details for the error page
	 			if(heapResponse.has("webReport")){
	 				response.sendRedirect(heapResponse.getString("webReport"));
	 				return;
	 			}else if(heapResponse.has("fault")){
	 				try {
	                    JSONObject fault = heapResponse.getJSONObject("fault");
	                    // "details" is preferred over "reason". If neither key exists, or "fault"
	                    // is not an object, the exception is swallowed and details stays null.
	                    details  = fault.has("details") ? fault.getString("details") : fault.getString("reason") ;
	                }catch(Exception e) {
	                	// ignored: falls back to the default error message
	                } 
	 			}
	 		}
	 		
	 		// Any null or invalid details is replaced by ERROR_MSG, so the error page always gets
	 		// a message.
	 		details = StringUtil.isValid(details)?details:ERROR_MSG;
	 		
	 		//setting error page 
	 		String urlPrefix = ""; 
	 		urlPrefix = CloudUtil.isReceiverInstance() ? (CloudUtil.getDashboardHostURL() + ERROR_PAGE) : ERROR_PAGE;
			StringBuilder errorUrlBuilder = new StringBuilder();
			// The result has the form prefix + "?error=" + Base64(details), for example
			// "/error.jsp?error=<encoded text>" on a non-receiver instance.
			errorUrlBuilder.append(urlPrefix).append("?").append("error").append("=").append(CodecUtil.base64Encode(details));
			response.sendRedirect(errorUrlBuilder.toString());	
    		
    	}catch(Exception e) {
    		// Errors are logged here and the browser is sent to the error page with the default message.
    		s_logger.error("Failed to analyze heap dump using web upload - "+ExceptionUtil.getDetails(e));
    		// A redirect may already have been sent before the exception, and sending a second one
    		// on a committed response would throw, so this only redirects when nothing has been
    		// committed.
    		if(!response.isCommitted()){
    			String errorPrefix = CloudUtil.isReceiverInstance() ? (CloudUtil.getDashboardHostURL() + ERROR_PAGE) : ERROR_PAGE;
    			response.sendRedirect(errorPrefix + "?error=" + CodecUtil.base64Encode(ERROR_MSG));
    		}
    	}
 		
    }
    
    private static MockHttpServletRequest buildRequest(HttpServletRequest request) throws IOException, ServletException {

        MockHttpServletRequest mockRequest = new MockHttpServletRequest();

        //copy the request parameters
        copyRequest(mockRequest, request);

        //uploaded file as part access
        for(Part part : request.getParts()) {
        	// All parts share the attribute key "part", so when there are several parts the
        	// receiver sees the last one set.
        	mockRequest.setAttribute("part", part);
            s_logger.info("Part Name - " + part.getName() + " is set into request attribute");
        }

        //Set Org from parent
        CloudUtil.setOrgInChildRequest(request, mockRequest);

        return mockRequest;
    }
    
    /**
     * Copies parameters as the other overload does, without parts or connection details, and sets
     * "location" to filePath, replacing any incoming "location" value.
     */
    private static MockHttpServletRequest buildRequest(HttpServletRequest request, String filePath) {

        MockHttpServletRequest mockRequest = new MockHttpServletRequest();

        //copy the request parameters
        Enumeration<String> parameters = request.getParameterNames();
        while (parameters.hasMoreElements()) {
            String key = parameters.nextElement();
            String value = request.getParameter(key);
            mockRequest.setParameter(key, value);
        }
        mockRequest.setParameter("location", filePath);

        //Set Org from parent
        CloudUtil.setOrgInChildRequest(request, mockRequest);

        return mockRequest;
    }
    
    /**
     * Scans the ';'-separated items for one starting with "filename". From `
     * filename="C:\file1.txt"`, the offset indexOf("=")+2 skips `="` and length-1 drops the
     * closing quote, giving C:\file1.txt. Returns "" when no such item exists.
     */
    public static String extractFileName(Part part) {
        // form-data; name="file"; filename="C:\file1.txt"
        // form-data; name="file"; filename="C:\Note\file2.txt"
        String contentDisp = part.getHeader("content-disposition");
        String[] items = contentDisp.split(";");

        for (String s : items) {
            s_logger.info("content-disposition: " + s);
            if (s.trim().startsWith("filename")) {
                return s.substring(s.indexOf("=") + 2, s.length()-1);
            }
        }
        return "";
    }
    
    /**
     * getParameter returns only the first value, so multi-valued parameters arrive in the mock
     * with a single value.
     */
    public static void copyRequest(MockHttpServletRequest mockRequest, HttpServletRequest request) {

        //copy parameters
        Enumeration<String> parameters = request.getParameterNames();
        while (parameters.hasMoreElements()) {
            String key = parameters.nextElement();
            String value = request.getParameter(key);
            mockRequest.setParameter(key, value);
        }

        //copy other important data
        mockRequest.setServerPort(request.getServerPort());
        mockRequest.setScheme(request.getScheme());
        mockRequest.setServerName(request.getServerName());
        mockRequest.setServletPath(request.getServletPath());
        mockRequest.setContextPath(request.getContextPath());
        mockRequest.setRemoteHost(request.getRemoteHost());
        mockRequest.setRemoteAddr(request.getRemoteAddr());
    }   
}
