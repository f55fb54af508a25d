/*
 * Tags the logging context of each non-asset servlet request with a session id, user id,
 * transaction id and full request URL, runs the rest of the filter chain, then logs the URL with
 * its elapsed time. Paths that CloudUtil.isAsset accepts skip all of this. The transaction id is
 * taken from the oTxnId_value parameter when it is valid and not the text "null"; otherwise a
 * random UUID is used. The context is cleared in a finally block, so values from one request never
 * stay on a pooled thread for the next.
 */
package com.renvalor.framework.servlet;

import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class TxnInitFilter implements Filter {

	private static final Logger logger = initLogger();
	
	/**
	 * Returns null if obtaining the logger throws, after calling LCFilter.validateUploadDirSet.
	 */
	public static Logger initLogger() {
		try {
			return LogManager.getLogger(TxnInitFilter.class);
		}catch (Throwable e) {
			LCFilter.validateUploadDirSet();
			return null;
		}
	}
	
	public static final String ORIGINAL_TXN_ID_VALUE = "oTxnId_value";
	public static final String TXN_ID = "txnId";
	public static final String SESSION_ID = "sessionId";
	public static final String O_REQUEST_URL = "ORINGIAL_REQUEST_URL";
	public static final String FILE_PATH = "FILE";
	public static final String USER_ID = "userId";
	public static final String EMPTY_STRING = "";
	public static final String SEPARATOR = "?";
    
	@Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
    	HttpServletRequest req = (HttpServletRequest) request;
    	String path = req.getServletPath();
    	// Asset requests get neither context values nor the timing log line.
    	if(CloudUtil.isAsset(path)) {//no need to set up for asset requests
			filterChain.doFilter(request, response);
			return;
    	}
    	
		// The start time is taken before the chain runs, so the logged duration includes all
		// downstream filters and the servlet.
		long startTime = System.currentTimeMillis();
		String requestURL = ((HttpServletRequest) request).getRequestURL().toString();
		String queryString = ((HttpServletRequest) request).getQueryString();
		try {
			// getSession(false) creates no session, so RememberSessionFilter still sees a request
			// that has none; such a request gets no session id.
			HttpSession session = ((HttpServletRequest) request).getSession(false);
			if (session != null) {
				ThreadContext.put(SESSION_ID, session.getId());
				storeUserId(session, (HttpServletRequest) request);
			}
			String originalTxnId = request.getParameter(ORIGINAL_TXN_ID_VALUE);
			// A parameter sent as the literal text "null" counts as absent and gets a fresh UUID.
			if (StringUtil.isValid(originalTxnId) && !originalTxnId.equals("null")) {
				ThreadContext.put(TXN_ID, originalTxnId);
			} else {
				ThreadContext.put(TXN_ID, UUID.randomUUID() + EMPTY_STRING);
			}
	
			storeRequestURL(request);
			
			filterChain.doFilter(request, response);
		} finally {
			// A query string "a=1" becomes "?a=1" in the log line; with no query string nothing is
			// appended.
			queryString = StringUtil.isValid(queryString) ? new StringBuilder(SEPARATOR).append(queryString).toString(): EMPTY_STRING;
			long duration = (System.currentTimeMillis() - startTime);
			logger.info(requestURL + queryString + " execution time (ms): " + duration);
			// clearAll also removes any keys that downstream code put into the thread context.
			ThreadContext.clearAll();
		}
    }

    /**
     * Fills userId from the first source found: the "auth.user" string, then the session user's
     * email prefix, then the user id of the session org, then that of a request-scoped org. Any
     * exception, such as an attribute of another type failing its cast, is logged at info and
     * leaves userId unset.
     */
    public void storeUserId(HttpSession session, HttpServletRequest request) {
        try {
        	String authUser = (String) session.getAttribute("auth.user");
        	if (StringUtil.isValid(authUser)) {
        		ThreadContext.put(USER_ID, authUser);
        		return;
        	}
        	
            User user = (User) session.getAttribute("user");
            if (user != null) {
                ThreadContext.put(USER_ID, user.getEmailPrefix());
                return;
            }

            Org org = (Org) session.getAttribute("org");
            if (org != null) {
            	ThreadContext.put(USER_ID, String.valueOf(org.getUserOrg().getUserId()));
                return;
            }

            org = (Org) request.getAttribute("org");
            if(org == null) {
            	return;
            }
            
        	ThreadContext.put(USER_ID, String.valueOf(org.getUserOrg().getUserId()));
        	return;
        
        } catch (Exception e) {
            logger.info("Failed to set " + USER_ID + " - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Joins the request URL and the query string with "?"; without a query string only the URL is
     * stored. Failures are logged, not thrown.
     */
    public void storeRequestURL(ServletRequest request) {
        try {
            StringBuffer url = ((HttpServletRequest) request).getRequestURL();
            String queryString = ((HttpServletRequest) request).getQueryString();
            if (queryString != null) {
                url = url.append(SEPARATOR).append(queryString);
            }
            ThreadContext.put(O_REQUEST_URL, url.toString());
        } catch (Exception e) {
            logger.info("Failed to set " + O_REQUEST_URL + " - " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException { }
    
    @Override
    public void destroy() {}
}
