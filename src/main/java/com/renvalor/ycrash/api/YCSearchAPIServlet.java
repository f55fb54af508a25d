/*
 * Answers an incident-search API call whose body, read fully into memory, holds a search object
 * with start and end timestamps and keywords. analyze widens date-only bounds to cover whole days
 * and checks them with validateTimeStamp. It then asks DashboardRecentBuilder for matching
 * incidents and groups their report URLs by application into a JSON string. Nothing is uploaded to
 * S3, and no bucket or XML root element is used.
 */
package com.renvalor.ycrash.api;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.RecentIncidentsExportSummaryServlet;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class YCSearchAPIServlet extends BaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(YCSearchAPIServlet.class);
	
	/*
	 * JSON keys used in the request payload and the response.
	 */
	private static final String SEARCH = "search";
	private static final String SEARCH_KEYWORDS = "searchKeywords";
	private static final String SEARCH_RESULTS = "searchResults";
	private static final String INCIDENTS = "incidents";
	
	public static final String START_TIMESTAMP = "startTimestamp";
	public static final String END_TIMESTAMP = "endTimestamp";
	
	public static final String TOTAL_INCIDENT_COUNT = "totalIncidentsCount";

	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {

		Org org = CloudUtil.getOrg(request);
		StoreMan storeMan = StoreMan.getInstance(request);

		// The body lines are joined with no separator before parsing. getString throws if any of
		// the three keys is missing, so all must be present even when blank.
		JSONObject payload = (JSONObject) getJSONPayload(dumpLines).get(SEARCH);
		String startDate = payload.getString(START_TIMESTAMP);
		// A date-only start such as yyyy-MM-dd becomes yyyy-MM-ddT00:00:00 and a date-only end
		// gets T23:59:59, so the whole end day is included.
		startDate = (StringUtil.isValid(startDate) && !startDate.contains("T")) ? startDate + "T00:00:00" : startDate;
		String endDate = payload.getString(END_TIMESTAMP);
		endDate = (StringUtil.isValid(endDate) && !endDate.contains("T")) ? endDate + "T23:59:59" : endDate;
		String searchString = payload.getString(SEARCH_KEYWORDS);
	
		// Validation runs after widening, so a plain date passes as a full timestamp.
		validateTimeStamp(startDate, endDate);
		IncidentsSearchResult searchResult = DashboardRecentBuilder.process(storeMan, org, searchString, startDate, endDate, 0, 0, new AtomicInteger(0));
	
		JSONObject searchResults = new JSONObject();
		if (searchResult.getIncidents().isEmpty()) {
			// With no matches, searchResults is a plain message string rather than an array, and
			// no count is included.
			return searchResults.put(SEARCH_RESULTS, "No Incidents Found!").toString();
		}
		// The count covers the matched incidents of all applications together.
		searchResults.put(TOTAL_INCIDENT_COUNT, searchResult.getIncidents().size());
		/*
		 * {"searchResults": [{
		 * "appName" : "AppName", 
		 * "incidents" :["linkOfIncident1", "linkOfIncident2", "..."]]}
		 * }
		 * */
		for (Map.Entry<String, List<Incident>> incident : RecentIncidentsExportSummaryServlet.buildCrashReportURLs(searchResult.getIncidents()).entrySet() ) {
			// Each map entry, an app name with its incidents, becomes one object; each link is the
			// share URL prefix, a slash and the incident URL.
			JSONObject json = new JSONObject();
			JSONArray incidents = new JSONArray();
			for (Incident inc : incident.getValue()) {
				incidents.put(ShareURLUtil.urlPrefix(request) + "/" + inc.getIncidentURL());
			}
			json.put(INCIDENTS, incidents);
			json.put("appName", incident.getKey());
			// append turns searchResults into an array that gains one object per application.
			searchResults.append(SEARCH_RESULTS, json);
		}
		return searchResults.toString();
	}

	public static JSONObject getJSONPayload(List<String> payload) {
		StringBuilder builder = new StringBuilder();
		for (String line : payload) {
			builder.append(line);
		}
		return new JSONObject(builder.toString());
	}

	/*
	 * Validating the Start Timestamp and End Timestamp here. Blank timestamps are not checked.
	 */
	private void validateTimeStamp(String startDate, String endDate) throws Exception {
		// Each bound's parse result is tracked separately so the error can name which bound was
		// wrong.
		boolean isValidStartTime = Boolean.TRUE;
		boolean isValidEndTime = Boolean.TRUE;
		
		// When both bounds are blank no check is made; when only one is blank, only the other is
		// parsed.
		if (!StringUtil.isValid(startDate) && !StringUtil.isValid(endDate)) {
			return;
		}
		try {
			if(StringUtil.isValid(startDate)) {
				 // LocalDateTime.parse uses the ISO local date-time format, so values such as
				 // yyyy-MM-ddTHH:mm with seconds omitted are also accepted.
				 LocalDateTime.parse(startDate);
			}
		} catch (Exception e) {
			isValidStartTime = Boolean.FALSE;
		}
		try {
			if(StringUtil.isValid(endDate)) {
				LocalDateTime.parse(endDate);
			}
		} catch(Exception e) {
			isValidEndTime = Boolean.FALSE;
		}
		if(!isValidStartTime && !isValidEndTime) {
			throw new Exception("Unsupported start and end date formats! Please enter both yyyy-MM-ddTHH:mm:ss in this format");
		}
		if(!isValidStartTime) {
			throw new Exception("Unsupported start date format! Please enter the yyyy-MM-ddTHH:mm:ss in this format");
		}
		if(!isValidEndTime) {
			throw new Exception("Unsupported end date format! Please enter the yyyy-MM-ddTHH:mm:ss in this format");
		}
	}

	protected PayloadReaderOne.Mode readMode() {
		// Reading to memory is what gives analyze the whole request body as dumpLines.
		return PayloadReaderOne.Mode.READ_TO_MEMORY;
	}

	@Override
	public boolean canUploadToS3() {
		return Boolean.FALSE;
	}

	@Override
	public String getDefaultBucketName(Org org) {
		return null;
	}

	public String getXMLRootElement() {
		return null;
	}

}
