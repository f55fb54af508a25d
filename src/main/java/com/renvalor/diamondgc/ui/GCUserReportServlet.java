/*
 * Serves GET and POST identically by forwarding to /gc-report.jsp. Before forwarding it maps the
 * report_type parameter, ignoring case, to a "WEB" or "API" request attribute.
 */
package com.renvalor.diamondgc.ui;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCUserReportServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(GCUserReportServlet.class);
	public static final String REPORT_TYPE_PARAM = "report_type";
	
	private static final String REPORT_TYPE_WEB = "WEB";
	private static final String REPORT_TYPE_API = "API";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}
	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		String reportType = request.getParameter(REPORT_TYPE_PARAM);
		
		// For example, "web" becomes "WEB". Any other value, or a missing parameter, leaves the
		// attribute unset, so the JSP reads null.
		if(REPORT_TYPE_WEB.equalsIgnoreCase(reportType)) {
			request.setAttribute("report_type", "WEB");
		} else if(REPORT_TYPE_API.equalsIgnoreCase(reportType)) {
			request.setAttribute("report_type", "API");
		}
		
		getServletConfig().getServletContext().getRequestDispatcher("/gc-report.jsp").forward(request, response);
		
	}
}
