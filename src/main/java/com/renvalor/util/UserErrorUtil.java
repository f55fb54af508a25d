package com.renvalor.util;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Shows errors to the user: the message goes into the session attribute "error", which the error
 * pages display, and the request goes to /gc-error.jsp for the GC tool, else to /error.jsp.
 */
public class UserErrorUtil {

	public final static Logger s_logger = LogManager.getLogger(UserErrorUtil.class);

	public static final String INCREASE_XMX = "Please increase the heap size (-Xmx) of this application and try again.";
	public static final String FAILED_TO_UPLOAD_YOUR_GC_FILE = "Sorry! Failed to upload your GC file. Please try again.";

	private static final String SESSION_ERROR = "error";
	private static final String ERROR_PAGE = "/error.jsp";
	private static final String GC_ERROR_PAGE = "/gc-error.jsp";

	/**
	 * Puts msg into the session and forwards to the app's error page through the context.
	 */
	public static void routeToErrorPage(String msg, ServletContext context, HttpServletRequest request,
			HttpServletResponse response, App app) throws IOException, ServletException {
		setErrorMsgInSession(msg, request);
		RequestDispatcher dispatcher = context != null ? context.getRequestDispatcher(errorPage(app))
				: request.getRequestDispatcher(errorPage(app));
		dispatcher.forward(request, response);
	}

	/**
	 * Puts msg into the session and forwards to the app's error page.
	 */
	public static void routeToErrorPage(String msg, HttpServletRequest request, HttpServletResponse response, App app)
			throws IOException, ServletException {
		routeToErrorPage(msg, null, request, response, app);
	}

	/**
	 * Like routeToErrorPage, but a script's request (parameter isXMLHttpRequest=true) gets the error
	 * page's name as plain text, to load it itself.
	 */
	public static void routeToTestFriendlyErrorPage(String msg, HttpServletRequest request, HttpServletResponse response,
			App app) throws IOException, ServletException {
		if (Boolean.parseBoolean(request.getParameter("isXMLHttpRequest"))) {
			setErrorMsgInSession(msg, request);
			response.getWriter().write(errorPage(app).substring(1));
			return;
		}
		routeToErrorPage(msg, request, response, app);
	}

	/**
	 * Keeps msg in the session (created when needed) for the error page.
	 */
	public static void setErrorMsgInSession(String msg, HttpServletRequest request) {
		request.getSession(true).setAttribute(SESSION_ERROR, msg);
	}

	/**
	 * Removes the error message of an earlier request from the session.
	 */
	public static void clearSessionError(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.removeAttribute(SESSION_ERROR);
		}
	}

	/**
	 * @return the "session expired" message with a link to the sign-in of the request's app.
	 */
	public static String sessionExpiredMsg(HttpServletRequest request) {
		return "Sorry! It looks your session has expired. Please <a href=\"" + App.getApp(request).signInModal()
				+ "\" data-toggle=\"modal\" data-target=\"#signin_modal\"><u>sign in</u></a> again.";
	}

	/**
	 * @return the id of the current request in the logs (its txnId), for the user to quote.
	 */
	public static String getIncidentId() {
		return ThreadContext.get("txnId");
	}

	private static String errorPage(App app) {
		return app == App.GC_EASY ? GC_ERROR_PAGE : ERROR_PAGE;
	}
}
