/*
 * Lets a request through or sends it to an error page depending on the edition and on whether the
 * user can be found. In the free edition, when the instance is not a cloud receiver, doFilter
 * looks up the servlet path in a static resource map. For listed paths it requires a User under
 * the session attribute "user", restoring one from the REMEMBER_ME cookie through UserDAO when
 * missing. Requests that are refused are forwarded to error.jsp, or get the text "error.jsp" when
 * the isXMLHttpRequest parameter is true, unless isIndexPage or isAPIWebURLPage exempts the path.
 */
package com.renvalor.framework.servlet;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.servlet.SignInServletInternal;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RememberSessionFilter implements Filter{

	private static final Logger logger = initLogger();
	
	/**
	 * If getting the logger throws, it calls LCFilter.validateUploadDirSet() and leaves the logger
	 * null.
	 */
	public static Logger initLogger() {
        try {
            return LogManager.getLogger(RememberSessionFilter.class);
        } catch (Throwable e) {
        	LCFilter.validateUploadDirSet();
            return null;
        }
    }
	
	/**
	 * Keys are compared to getServletPath() exactly and case-sensitively, so "/deletereport" and
	 * "/deleteReport" count as two separate entries. Every value is TRUE, so a path's presence
	 * alone marks it as needing user data.
	 */
	private static  Map<String, Boolean> userDataResources = buildUserDataNeededResource(); 
	
	public static Map<String, Boolean> buildUserDataNeededResource() {
		Map<String, Boolean> userDataResources = new HashMap<String, Boolean>();
		userDataResources.put("/index.jsp", Boolean.TRUE);
		userDataResources.put("/gc-index.jsp", Boolean.TRUE);
		userDataResources.put("/gc-dashboard.jsp", Boolean.TRUE);
		userDataResources.put("/gc-payment-history.jsp", Boolean.TRUE);
		userDataResources.put("/gc-my-profile.jsp", Boolean.TRUE);
		userDataResources.put("/ft-index.jsp", Boolean.TRUE);
		userDataResources.put("/ft-payment-history.jsp", Boolean.TRUE);
		userDataResources.put("/ft-my-profile.jsp", Boolean.TRUE);
		userDataResources.put("/ft-dashboard.jsp", Boolean.TRUE);
		userDataResources.put("/updatecard", Boolean.TRUE);
		userDataResources.put("/subscribe", Boolean.TRUE);
		userDataResources.put("/cancel-subscription", Boolean.TRUE);
		userDataResources.put("/update-personnel-details", Boolean.TRUE);
		userDataResources.put("/threshold", Boolean.TRUE);
		userDataResources.put("/deletereport", Boolean.TRUE);
		userDataResources.put("/apikey", Boolean.TRUE);
		userDataResources.put("/heap-index.jsp",Boolean.TRUE);
		userDataResources.put("/my-heap-report.jsp",Boolean.TRUE);
		userDataResources.put("/my-thread-report.jsp",Boolean.TRUE);
		userDataResources.put("/my-gc-report.jsp",Boolean.TRUE);
		// Top Analyzer
		userDataResources.put("/yc-index.jsp",Boolean.TRUE);
		userDataResources.put("/yc-dashboard-calendar.jsp",Boolean.TRUE);
		userDataResources.put("/yc-dashboard-compare.jsp",Boolean.TRUE);
		userDataResources.put("/yc-dashboard-recent.jsp",Boolean.TRUE);
		userDataResources.put("/yc-dashboard-notification.jsp",Boolean.TRUE);
		userDataResources.put("/yc-dashboard-tools.jsp",Boolean.TRUE);
		userDataResources.put("/yc-dashboard-upload-incident.jsp",Boolean.TRUE);
		userDataResources.put("/yc-report-top.jsp",Boolean.TRUE);
		userDataResources.put("/yc-report-df.jsp",Boolean.TRUE);
		userDataResources.put("/yc-report-netStat.jsp",Boolean.TRUE);
		userDataResources.put("/yc-report-vmstat.jsp",Boolean.TRUE);
		userDataResources.put("/yc-report-kernel.jsp",Boolean.TRUE);
		userDataResources.put("/yc-report.jsp",Boolean.TRUE);
		userDataResources.put("/yc-report-no-data.jsp",Boolean.TRUE);
		userDataResources.put("/yc-compare-report",Boolean.TRUE);
		userDataResources.put("/m3-history",Boolean.TRUE);
		userDataResources.put("/remote-capture",Boolean.TRUE);
		userDataResources.put("/deleteReport",Boolean.TRUE);
		userDataResources.put("/static-table",Boolean.TRUE);
		userDataResources.put("/top-data",Boolean.TRUE);
		userDataResources.put("/df-data",Boolean.TRUE);
		userDataResources.put("/vmstat-data",Boolean.TRUE);
		userDataResources.put("/incidents-search",Boolean.TRUE);
		userDataResources.put("/dashboard-calendar",Boolean.TRUE);
		userDataResources.put("/tags",Boolean.TRUE);
		userDataResources.put("/rca-builder",Boolean.TRUE);
		userDataResources.put("/notification",Boolean.TRUE);
		userDataResources.put("/export-file",Boolean.TRUE);
		userDataResources.put("/yc-load-report-ft",Boolean.TRUE);
		userDataResources.put("/yc-load-report-gc",Boolean.TRUE);
		userDataResources.put("/yc-load-report-hd",Boolean.TRUE);
		userDataResources.put("/yc-export-summary",Boolean.TRUE);
		userDataResources.put("/calendar-timeline",Boolean.TRUE);
		userDataResources.put("/yc-recent-export-summary",Boolean.TRUE);
		
		// JSP pages
		userDataResources.put("/yc-top-analyzer-internal.jsp",Boolean.TRUE);
		userDataResources.put("/yc-hd-analysis-tracker.jsp",Boolean.TRUE);
		userDataResources.put("/yc-dashboard-m3.jsp",Boolean.TRUE);
		userDataResources.put("/yc-my-team.jsp",Boolean.TRUE);
		userDataResources.put("/yc-my-profile.jsp",Boolean.TRUE);
		return userDataResources;
	}

	public void doFilter(ServletRequest req, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
     	// Stays false unless a branch below sets it, so any exception caught in the try block
     	// leaves the request refused.
     	boolean isContinue = Boolean.FALSE;
     	HttpServletRequest request = (HttpServletRequest) req;
		request.setCharacterEncoding("UTF-8");
		try {
			// Any edition that is not free, and any receiver instance, skips every check and
			// always continues.
			if (!AppOffering.isFree()||CloudUtil.isReceiverInstance()) {
				logger.info("It's not public edition OR it's yCrash cloud receiver instance");
				isContinue = Boolean.TRUE;
			}else {
				// Passing false means no session is created here, so a null session means the
				// visitor has none yet.
				HttpSession session = request.getSession(Boolean.FALSE);
				boolean isSessionActive = session != null ? Boolean.TRUE : Boolean.FALSE;
				boolean isUserDataNeeded = isUserDataNeeded(request);
				// Decision table: session plus unlisted path continues; session plus listed path
				// needs a user from the session or cookie; no session plus listed path needs the
				// cookie. No session plus unlisted path (e.g. "/about.jsp") leaves isContinue
				// false, so it is refused unless exempt.
				if (isSessionActive) {
						if (isUserDataNeeded) {
							boolean isUserDataAvailable =  retrieveUser(request, (HttpServletResponse) response, session);
							if(isUserDataAvailable) {
								isContinue = Boolean.TRUE;
							}
						}else {
							isContinue = Boolean.TRUE;
						}
				}else if(isUserDataNeeded) {
						boolean isUserDataAvailable =  retrieveUserFromCookie(request, (HttpServletResponse) response, session);
						if(isUserDataAvailable) {
							isContinue = Boolean.TRUE;
						}
				}
			}
		} catch (Exception e) {
			logger.error("Failed in session Validator" + ExceptionUtil.getDetails(e));
		}finally {
			// Runs in finally, so exactly one of the error response or the chain call happens,
			// even after a caught exception.
			if (!isContinue && !isIndexPage(request)&& !isAPIWebURLPage(request)) {
				logger.error(BusinessOppurtunity.SESSION_DURATION_LIMITED.logMessage());
				UserErrorUtil.setErrorMsgInSession(UserErrorUtil.sessionExpiredMsg(request), request);
				// A missing parameter parses as false, so ordinary page requests get the forward.
				boolean isXMLHttpRequest = Boolean.parseBoolean(request.getParameter("isXMLHttpRequest"));
				if(isXMLHttpRequest) {
					response.getWriter().write("error.jsp");
				}else {
					request.getRequestDispatcher("/error.jsp").forward(request, response);
				}
			} else {
				filterChain.doFilter(request, response);
			}
		}

	}
	
	/**
	 * "/index.jsp" and "/yc-index.jsp" are always exempt. The gc, ft and heap index pages are
	 * exempt only when CloudUtil.isDashboardInstance() is false. Paths are compared ignoring case.
	 */
	public boolean isIndexPage(HttpServletRequest request) {
		 String path   = request.getServletPath();
		 if(path.equalsIgnoreCase("/index.jsp") || path.equalsIgnoreCase("/yc-index.jsp")) {
			return Boolean.TRUE;
		 }else if(path.equalsIgnoreCase("/gc-index.jsp") || path.equalsIgnoreCase("/ft-index.jsp") ||
				  path.equalsIgnoreCase("/heap-index.jsp")){
			 if(CloudUtil.isDashboardInstance()) {
				 return Boolean.FALSE;
			 }else {
				 return Boolean.TRUE; 
			 }
		 }
		 return Boolean.FALSE;
	}
	
	/**
	 * The three "my-*-report.jsp" pages are exempt only outside a dashboard instance. Every other
	 * path returns false.
	 */
	public boolean isAPIWebURLPage(HttpServletRequest request) {
		 String path   = request.getServletPath();
		 if(path.equalsIgnoreCase("/my-heap-report.jsp") || path.equalsIgnoreCase("/my-thread-report.jsp") ||
		    path.equalsIgnoreCase("/my-gc-report.jsp")){
			 if(!CloudUtil.isDashboardInstance()) {
			return Boolean.TRUE;
			 }
		 }
		 return Boolean.FALSE;
	}
	
	/**
	 * A non-null "user" attribute is enough; otherwise the result depends entirely on the cookie
	 * lookup.
	 */
	public boolean retrieveUser(HttpServletRequest  request, HttpServletResponse response, HttpSession session) {
		User user = (User) session.getAttribute("user");
		if (user != null) {
			logger.info("User info retrieved from session!");
			return Boolean.TRUE;
		}
		// retrieve from cookie
		return retrieveUserFromCookie(request, response, session);
	} 
	
	/**
	 * Returns true only when the REMEMBER_ME value matches a user in the DAO, in which case it
	 * stores that user in the session. If no session exists yet, one is created first, so a
	 * cookie-only visitor gains a session. An unmatched cookie is cleared, and any Throwable is
	 * logged and treated as not found.
	 */
	public boolean retrieveUserFromCookie(HttpServletRequest  request, HttpServletResponse response, HttpSession session) {

		try {
			String cookieId = SignInServletInternal.getCookieValue(request, "REMEMBER_ME");
			if (cookieId != null) { // Remember user across the sessions
				UserDAO userDAO = new UserDAO();
				User user = userDAO.selectByCookieId(cookieId);
				if (user != null) {
					if(session ==null) {
						session = request.getSession(Boolean.TRUE);
					}
					logger.info("User info retrieved from cookie!");
					session.setAttribute("user", user);
					return Boolean.TRUE;
				}else {
					removeCookie(response, "REMEMBER_ME");
				}
			}
		} catch (Throwable e) {
			logger.error("user info not found in cookie: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	
	/**
	 * A null lookup result and any exception both yield false.
	 */
	public static boolean isUserDataNeeded(HttpServletRequest request){
		try {
			String path   = request.getServletPath();
			Boolean isUserDataNeeded = userDataResources.get(path);
			if (isUserDataNeeded == null) {
				return Boolean.FALSE;
			}
			return isUserDataNeeded;
		} catch (Exception e) {
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Calls addCookie with a null value and 0. retrieveUserFromCookie uses this to drop a
	 * REMEMBER_ME value that matches no user.
	 */
	public static void removeCookie(HttpServletResponse response, String name) {
		SignInServletInternal.addCookie(response, name, null, 0);
	}

	
	/**
	 * Nothing to release, since the logger and resource map are static.
	 */
	public void destroy() {
		
	}

	/**
	 * Ignores the filter configuration; the resource map is built once in the static initializer
	 * instead.
	 */
	@Override
	public void init(FilterConfig arg0) throws ServletException {
		
	}

}
