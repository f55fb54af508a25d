/*
 * Deletes the RCA storage directory computed for the request and reports the outcome as a JSON
 * Response, for both GET and POST. The request must first pass a CSRF token check and then a
 * password check against the adminPassword system property. Only after both checks does it resolve
 * the directory through StoreMan, delete it and check whether it still exists. Every path,
 * including early exits and exceptions, ends by printing the Response in the finally block.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteRCAReportServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(DeleteRCAReportServlet.class);
	
	public static final String ERROR_MSG = "Sorry! Failed to delete RCA Report";
	public static final String PASSWORD_MSG = "Invalid Password!";
	public static final String PWD_MISSING = "Please enter password!";
	public static final String ADMIN_PWD_MISSING = "Please setup password!";
	
	public static final String PASSWORD = "password";
	public static final String PROPERTY = "adminPassword";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }
    
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	
    	Response res=new Response();
    	PrintWriter out=response.getWriter();
    	response.setContentType("application/json");
    	
    	// The StoreMan instance is obtained before the try, so a failure here is not turned into a
    	// JSON error response.
    	StoreMan storeMan = StoreMan.getInstance(request);
    	
    	try {
    		/*
    		 * if the request does not contain a valid CSRF token,
    		 * then ignore the request
    		 */
    		String csrf_fromRequest = request.getParameter("yc-csrf-token");
    		if(!SecurityUtil.isCSRFRequest(request, csrf_fromRequest)) {
    			// Returning inside the try still runs the finally block, so a request that fails
    			// the CSRF check receives the serialised Response with its default, unset fields.
    			return;
    		}
    		
    		String password  = request.getParameter(PASSWORD);
    		// On failure vaildatePassword has already filled res with the message and a false
    		// status, so this branch needs no else.
    		if(vaildatePassword(password,res)){
        		String storageDir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
        		// Both an empty computed path and a folder that does not exist end in ERROR_MSG
        		// rather than a silent success.
        		if(StringUtil.isValid(storageDir) && storeMan.getStorageHandler().doesFolderExist(storageDir)) {
            		storeMan.delete(storageDir);
            		// Success is decided by re-checking existence after the delete, not by any
            		// result from the delete call.
            		if(storeMan.doesFileExist(storageDir)){
            			res.setStatus(false);
                        res.setMessage(ERROR_MSG);
            		}else{
            			res.setStatus(true);
            		}
        		}else{
        			res.setStatus(false);
                    res.setMessage(ERROR_MSG);
        		}
    		}
    	}catch (Exception e) {
    		s_logger.error("Failed to delete RCA report: " + ExceptionUtil.getDetails(e));
    		res.setStatus(false);
            res.setMessage(ERROR_MSG);
		} finally {
			// Runs on every path, so the client always gets a JSON body.
			out.print(new Gson().toJson(res));
			out.flush();
		}
    	
    }
    
    /**
     * Checks run in a fixed order: a missing password gives PWD_MISSING, an unset adminPassword
     * property gives ADMIN_PWD_MISSING, and a mismatch gives PASSWORD_MSG. For example, a supplied
     * "abc" with no property set reports ADMIN_PWD_MISSING. On success it returns true and leaves
     * res untouched.
     */
    public static Boolean vaildatePassword(String password, Response res){
		if(!StringUtil.isValid(password)){
			res.setMessage(PWD_MISSING);
			res.setStatus(false);
			return false;
		}else{
			if (!StringUtil.isValid(System.getProperty(PROPERTY))){
				res.setMessage(ADMIN_PWD_MISSING);
				res.setStatus(false);
				return false;
			}else{
				if(!password.equals(System.getProperty(PROPERTY))) {
					res.setMessage(PASSWORD_MSG);
					res.setStatus(false);
					return false;
				}
			}
		}
		return true;
	}
}
