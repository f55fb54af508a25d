/*
 * Turns a base64 share link into a rendered heap report. doGet and doPost both hand the request to
 * doProcess, which decodes the path and reads the report JSON, either from the org's storage
 * bucket or from a local file that isInsideUploadDir admits. It then parses the JSON with Gson
 * into a WebResponse and checks its expiry. Every failure ends on the error page for the heap
 * tool: a missing or outside path, an empty report, an expired one, or any exception. Only a
 * report that passes all checks reaches the session and the redirect.
 */
package com.renvalor.heaphero.ui;

import com.google.gson.Gson;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens a stored heap dump report by its share link (my-heap-report.jsp?p=&lt;base64 of the
 * report JSON's path&gt;): reads the JSON from storage or from the upload folder, keeps it in the
 * session as hdJsonResponse and sends the browser to the report page.
 */
public class MyHDReportServlet extends HttpServlet {
	private final static Logger s_logger = LogManager.getLogger(MyHDReportServlet.class);

	public static final String INVALID_REQUEST = "Sorry. Invalid request. Unable to share the report";
	public static final String REPORT_NOT_FOUND = "Unable to find Report file. Is this file deleted?";
	public static final String REPORT_EXPIRED = "Sorry, this report has expired. Please upload the heap dump again.";
	public static final String REPORT_PAGE = "heap-report2_0.jsp?";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Reads the report named by "p" (a parameter, or an attribute set by the report loader). A
	 * local path must lie inside the upload folder; a report dated before
	 * WebResponseUtil.EXPIRATION_DATE counts as expired. Failures go to the error page.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// Set first, before any check, so that App.getApp on this request, for example on the
			// error page, finds HEAP_HERO through the base64 "a" attribute.
			request.setAttribute("a", CodecUtil.base64Encode(App.HEAP_HERO.toString()));
			String filePath = request.getParameter("p");
			if (!StringUtil.isValid(filePath)) {
				// An empty or blank parameter also falls through to the attribute.
				filePath = (String) request.getAttribute("p");
			}
			if (!StringUtil.isValid(filePath)) {
				UserErrorUtil.routeToErrorPage(INVALID_REQUEST, request, response, App.HEAP_HERO);
				return;
			}
			// The decoded text is used as the path itself, so the link must carry the full storage
			// key or local file path.
			filePath = CodecUtil.base64Decode(filePath);
			s_logger.info("filePath: " + filePath);

			List<String> lines;
			if (StorageUtil.isS3FilePath(filePath)) {
				// The bucket is chosen from the heap tool and the org of the request; the org may
				// be null when neither the request nor the session holds one.
				lines = StorageUtil.getReader().readStorageFileContents(S3FormBuilder.getBucketName(App.HEAP_HERO, CloudUtil.getOrg(request)), filePath);
			} else if (isInsideUploadDir(filePath)) {
				lines = FileUtil.readFileContents(filePath);
			} else {
				s_logger.error("Local FilePath is outside the upload folder: " + filePath);
				UserErrorUtil.routeToErrorPage(INVALID_REQUEST, request, response, App.HEAP_HERO);
				return;
			}

			// Lines are joined with newlines before parsing; a file with no content parses to null
			// and is reported as not found below.
			WebResponse webResponse = new Gson().fromJson(String.join("\n", lines), WebResponse.class);
			if (webResponse == null) {
				UserErrorUtil.routeToErrorPage(REPORT_NOT_FOUND, request, response, App.HEAP_HERO);
				return;
			}
			if (WebResponseUtil.timestampExpired(webResponse)) {
				UserErrorUtil.routeToErrorPage(REPORT_EXPIRED, request, response, App.HEAP_HERO);
				return;
			}
			request.getSession(true).setAttribute(PowerBroker.HD_JSON_RESPONSE, webResponse);
			// REPORT_PAGE ends in '?', so the two parameter strings are appended straight after
			// it.
			response.sendRedirect(REPORT_PAGE + WebResponseUtil.matParam() + ReportURL.ycParam(request));
		} catch (Exception e) {
			s_logger.error("Failed to open heap report: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage(REPORT_NOT_FOUND, request, response, App.HEAP_HERO);
		}
	}

	/**
	 * Compares canonical paths, which resolve '..' segments and symbolic links, so a path such as
	 * upload/../other/x.json is judged by where it really points.
	 */
	private static boolean isInsideUploadDir(String filePath) throws IOException {
		String baseDir = new File(FileUtil.getUploadDir()).getCanonicalPath();
		// The trailing separator keeps a sibling folder out: with base /data/upload,
		// /data/upload2/r.json fails because it does not start with /data/upload/, and the upload
		// folder itself is rejected too.
		if (!baseDir.endsWith(File.separator)) {
			baseDir = baseDir + File.separator;
		}
		return new File(filePath).getCanonicalPath().startsWith(baseDir);
	}
}
