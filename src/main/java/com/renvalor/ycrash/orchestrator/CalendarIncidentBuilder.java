/*
 * Handles a heap dump upload. create decides whether the upload belongs to an incident, copies the
 * request so the copy names that incident, and returns the incident folder. createHDDetails later
 * writes the report into that folder. The two methods share state only through request attributes,
 * so create must run first on the same request.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.parser.MetaDataParser;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Files heap dump uploads as incidents of the dashboard calendar. An upload that names its
 * incident (de and ts, as the agent sends) goes to that incident's folder. In a yCrash deployment
 * a standalone API or web upload gets an incident of its own: device = the caller's host, time =
 * now, with its metadata, the upload tag and, once analysed, the heap dump report.
 */
public class CalendarIncidentBuilder {

	private final static Logger s_logger = LogManager.getLogger(CalendarIncidentBuilder.class);

	/** Request attribute: the child request that names the incident. */
	public static final String CHILD_REQUEST = "childRequest";
	/** Request attribute: the folder of an incident made for a standalone upload. */
	public static final String CALENDAR_INCIDENT_DIR = "calendarIncidentDir";
	public static final String TS_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

	/**
	 * Sets the request attribute "childRequest" to a copy of the request that names the incident.
	 *
	 * @param tag how the dump came in ("api upload", "web upload"); written to a new incident's notes
	 * @return the incident folder, without a trailing separator; null when the upload is not
	 *         filed as an incident or on failure.
	 */
	public static StringBuilder create(HttpServletRequest request, HttpServletResponse response, String tag) {
		try {
			// An upload counts as named only when both de and ts are valid. If only one is given,
			// the upload is treated as unnamed, and both values are replaced by generated ones.
			boolean isNamed = StringUtil.isValid(request.getParameter(StoreMan.DE))
					&& StringUtil.isValid(request.getParameter(StoreMan.TS));
			// Unnamed uploads outside a yCrash deployment are not filed, and no request attribute
			// is set for them.
			if (!isNamed && !AppOffering.isYCDeployment()) {
				return null;
			}
			MockHttpServletRequest childRequest = YCReceiverServlet.buildChildRequest(request);
			if (!isNamed) {
				// The caller's host becomes the device, and the server's current time, in its
				// default zone, becomes ts.
				childRequest.setParameter(StoreMan.DE, request.getRemoteHost());
				childRequest.setParameter(StoreMan.TS, new SimpleDateFormat(TS_FORMAT).format(new Date()));
			}
			// The store and the folder are both resolved from the child request, so the generated
			// de and ts decide the folder rather than the original parameters.
			StoreMan storeMan = StoreMan.getInstance(childRequest);
			StringBuilder dir = storeMan.computeStorageDir(childRequest, Workflow.RCA);
			// This attribute is set before the metadata is written. If a later write fails, the
			// child request stays on the original request even though the method returns null.
			request.setAttribute(CHILD_REQUEST, childRequest);
			if (!isNamed) {
				String app = childRequest.getParameter(StoreMan.APP);
				// The metadata holds only a host-name line and an app-name line. If the app
				// parameter is not valid, StoreMan.DEFAULT_APP is written instead.
				storeMan.create(storeMan.buildFilePath(dir.toString(), YCrashDataType.META_DATA.fileName()), Arrays.asList(
						MetaDataParser.LineType.HOSTNAME.getText() + "=" + childRequest.getParameter(StoreMan.DE),
						MetaDataParser.LineType.APPNAME.getText() + "=" + (StringUtil.isValid(app) ? app : StoreMan.DEFAULT_APP)));
				if (StringUtil.isValid(tag)) {
					storeMan.createOrAppend(storeMan.buildFilePath(dir.toString(), YCrashDataType.NOTES.fileName()),
							Arrays.asList("tags=" + tag));
				}
				// Set last, only after both files were written, so createHDDetails acts only on
				// incidents that this method fully set up.
				request.setAttribute(CALENDAR_INCIDENT_DIR, dir.toString());
			}
			String sep = storeMan.separator();
			// Removes one trailing separator; for example, with "/" the folder "a/b/" becomes
			// "a/b".
			if (dir.toString().endsWith(sep)) {
				dir.setLength(dir.length() - sep.length());
			}
			return dir;
		} catch (Exception e) {
			s_logger.error("Failed to create the calendar incident: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Stores the heap dump report (hd-api-response.json) and its problem count in the incident
	 * that create made for a standalone upload; does nothing for other uploads, whose receiver
	 * stores the report itself.
	 */
	public static void createHDDetails(HDMetaData metaData, String json, HttpServletRequest request,
			HttpServletResponse response) {
		Object dir = request.getAttribute(CALENDAR_INCIDENT_DIR);
		// Returns early when create did not make the incident or the report JSON is not valid, so
		// uploads whose receiver stores the report are not stored twice.
		if (!(dir instanceof String) || !StringUtil.isValid(json)) {
			return;
		}
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			storeMan.create(storeMan.buildFilePath((String) dir, YCrashDataType.HEAP_DUMP.fileName()), Arrays.asList(json));
			NotesUtil.writeHeapErrorCount(storeMan, json, new StringBuilder((String) dir));
		} catch (Exception e) {
			s_logger.error("Failed to store the heap dump report in " + dir + ": " + ExceptionUtil.getDetails(e));
		}
	}
}
