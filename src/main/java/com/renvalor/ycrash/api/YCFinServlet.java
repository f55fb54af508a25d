/*
 * Runs the close-out of one incident. After the API key check it rebuilds the incident's
 * where-when-who from the request, logs the RCA storage folder and lets NotificationEngine process
 * the incident. It then returns a JSON object whose report link is built from the same
 * where-when-who. GET and POST take the same path, and any exception on the way is logged and
 * answered through the inherited error writer instead of propagating.
 */
package com.renvalor.ycrash.api;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.URLBuilder;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.orchestrator.NotificationEngine;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Closes a capture ("fin"): the agent, or a bundle upload, calls it after the last artefact of an
 * incident (parameters de, ts, app). It sends the notification mails of the incident and answers
 * the incident report's address as {"dashboardReportURL": ...}. (The incident and agent counts are
 * written by the receiver on the incident's first artefact.)
 */
public class YCFinServlet extends APIServlet {

	private final static Logger s_logger = LogManager.getLogger(YCFinServlet.class);

	public static final String DASHBOARD_REPORT_URL = "dashboardReportURL";
	public static final String XML_ROOT_ELEMENT = "ycrashFin";
	public static final String FIN_FAILED = "Failed to close the incident";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Checks the API key, notifies and answers the report URL; a failure gets the API error answer.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// When the key is not accepted, the method returns without writing anything more here.
			AuthData authData = BaseAPIServlet.isAuthorized(request, response, AcceptType.JSON, XML_ROOT_ELEMENT);
			if (!authData.isAuthorized()) {
				return;
			}
			StoreMan storeMan = StoreMan.getInstance(request);
			WhereWhenWho www = storeMan.buildWWW(request);
			// The folder is computed only for the log line below; nothing is read from or written
			// to it here.
			StringBuilder storageDir = storeMan.computeStorageDir(www, Workflow.RCA, false, false);

			s_logger.info("Incident closed: " + storageDir);

			// Notification runs before the answer is built, so a failure in it turns the whole
			// call into the error answer and no report link is returned.
			NotificationEngine.processIncident(request);

			JSONObject answer = new JSONObject();
			answer.put(DASHBOARD_REPORT_URL, buildReportURL(request, www));
			HttpResponseUtil.writeResponse(response, answer.toString());
		} catch (Exception e) {
			s_logger.error("Failed to close the incident: " + ExceptionUtil.getDetails(e));
			writeErrorResponse(response, e, FIN_FAILED, AcceptType.JSON, XML_ROOT_ELEMENT);
		}
	}

	/**
	 * @return the incident overview's address, on the dashboard when this is a receiver instance.
	 */
	public static String buildReportURL(HttpServletRequest request, WhereWhenWho www) {
		// The link is the request's URL prefix mapped through CloudUtil, then "/", the overview
		// report's prefix and StoreMan's report parameters for the incident, joined with no
		// further separator.
		return CloudUtil.getCloudReportPrefix(URLBuilder.urlPrefix(request)) + "/" + ReportURL.overview.getUrlPrefix()
				+ StoreMan.toReportParameters(www);
	}
}
