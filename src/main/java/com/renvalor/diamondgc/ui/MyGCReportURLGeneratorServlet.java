/*
 * Builds and serves share links for GC reports. The static builders chain:
 * generateArchivedDirShareableLink puts the request's URL prefix before generateURL, which adds a
 * leading slash to generateURLWithOutPath, which base64-encodes the file path into the p parameter
 * of the report page. The servlet side decodes an incoming p back to a path and sends it through
 * the same chain. A valid request therefore gets back a full link whose p names the same path.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes the share links of GC reports: my-gc-report.jsp with the report's file path, base64
 * encoded, in the parameter "p". As a servlet it answers the full link for the base64 path given
 * in "p".
 */
public class MyGCReportURLGeneratorServlet extends HttpServlet {
	private final static Logger s_logger = LogManager.getLogger(MyGCReportURLGeneratorServlet.class);

	public static final String REPORT_PAGE = "my-gc-report.jsp";
	public static final String PATH = "p";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// GET is handed to doPost, so a link can be asked for from a plain URL as well as from a
		// form.
		doPost(request, response);
	}

	/**
	 * Writes the share link of the report whose base64 path is in "p", as plain text; an error
	 * text when the path is missing or not base64.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		response.setContentType("text/plain");
		try {
			String encodedPath = request.getParameter(PATH);
			// A p that StringUtil.isValid rejects ends the request here with a message; the
			// content type was already set to plain text above.
			if (!StringUtil.isValid(encodedPath)) {
				response.getWriter().write("Report path is missing");
				return;
			}
			response.getWriter().write(generateArchivedDirShareableLink(request, CodecUtil.base64Decode(encodedPath)));
		} catch (Exception e) {
			s_logger.error("Failed to generate the share link: " + ExceptionUtil.getDetails(e));
			response.getWriter().write("Invalid report path");
		}
	}

	/**
	 * @return "/my-gc-report.jsp?p=" and the base64 of the path, to put after the URL prefix.
	 */
	public static String generateURL(String filePath) {
		return "/" + generateURLWithOutPath(filePath);
	}

	/**
	 * @return "my-gc-report.jsp?p=" and the base64 of the path, relative to the application.
	 */
	public static String generateURLWithOutPath(String filePath) {
		return REPORT_PAGE + "?" + PATH + "=" + CodecUtil.base64Encode(filePath);
	}

	/**
	 * @return the full share link of a stored report: the request's URL prefix (none for a null
	 *         request) and generateURL.
	 */
	public static String generateArchivedDirShareableLink(HttpServletRequest request, String filePath) {
		return ShareURLUtil.urlPrefix(request) + generateURL(filePath);
	}
}
