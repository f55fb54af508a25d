/*
 * Serves report page lookups for servlet requests. It checks the "id" and "type" parameters,
 * fetches the ReportResponse that WebResponseUtil.selectToolResponse returns for the session and
 * request, and returns the title or content of the PageDetail stored under that id. Validators
 * return null when the request is usable and an error message constant otherwise. Each getter
 * catches every exception, so a missing or non-numeric id, an absent response or an absent entry
 * all come back as ERR_GENERIC. replaceHostName rewrites placeholder links in a JSON string for
 * the current request.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseExtractor {
	protected static final Logger s_logger =  LogManager.getLogger(BaseHTMLBuilder.class);

	public static final String TYPE = "type";
	
	/**
	 * Checks only that id is present and parses as an integer; it does not check whether an entry
	 * exists. A missing, blank or non-numeric id gives ERR_SESSION_EXPIRED, and null means valid.
	 */
	public static String isRequestValid(HttpServletRequest request) {
		try {
		String classIdString = request.getParameter("id");
		if (!StringUtil.isValid(classIdString)) {
			return HeapHTMLBuilders.ERR_SESSION_EXPIRED;
		}
		
		try {
			Integer.valueOf(classIdString);
			
		} catch (Exception e) {
			return HeapHTMLBuilders.ERR_SESSION_EXPIRED;
		}

		return null;
		} catch (Exception e) {
			s_logger.error("Failed to isClassRefRequestValid(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}
	
	/**
	 * Throws NumberFormatException when id is absent or not an integer; callers rely on their own
	 * catch to handle it.
	 */
	public static Integer getRequestId(HttpServletRequest request) {
		String requestIdString = request.getParameter("id");
		Integer requestId = Integer.valueOf(requestIdString);
		return requestId;
	}
	
	public static ReportResponse getWebResponse(HttpServletRequest request) {
		ReportResponse webResponse = WebResponseUtil.selectToolResponse(request.getSession(), request);
		return webResponse;
	}

	/**
	 * Null or invalid input is returned as it came in.
	 */
	public static String replaceHostName(String jsonString, HttpServletRequest request) {
		try {
			if (!StringUtil.isValid(jsonString)) return jsonString;
			
			// overrideLocalHost is true except for enterprise and trial offerings, and it is
			// passed straight to ShareURLUtil.urlPrefix.
			Boolean overrideLocalHost = Boolean.TRUE;
			if (AppOffering.isEnterprise() || AppOffering.isTrial()) {
				overrideLocalHost = Boolean.FALSE;
			}
			
			// for yCrash reports, append the report parameters to the report links
			if (AppOffering.isYCrashReport(request)) {
				String ycParameters =  ReportURL.getReportParameters(request);
				
				// The contains check stops the parameters from being appended a second time when
				// the string already carries them.
				if (!jsonString.contains(ycParameters)) {
					jsonString = jsonString.replaceAll("heap-report2_0.jsp", "heap-report2_0.jsp?"+ycParameters+"&y=t");
				}
			}
			
			// Every URL_PREFIX occurrence gets the prefix for this request. If this throws, the
			// catch returns jsonString as reassigned above, so the yCrash parameters may be
			// present while the placeholder stays.
			String replacedString = jsonString.replaceAll("URL_PREFIX", ShareURLUtil.urlPrefix(request, overrideLocalHost));
			return replacedString;
		} catch (Exception e) {
			s_logger.error("Failed to replace hostname: " + ExceptionUtil.getDetails(e));
			return jsonString;
		}
	}
	
	public static String getClassReferencesTitle(HttpServletRequest request) {
		try {
			ReportResponse webResponse = getWebResponse(request);
			Integer requestId = getRequestId(request);
			// An id with no entry leaves pageDetail null, so reading title throws and the result
			// is ERR_GENERIC.
			PageDetail pageDetail = webResponse.largeClassesResponse.getClassDetails().get(requestId);
			return pageDetail.title;
		} catch (Exception e) {
			s_logger.error("Failed to getClassReferencesTitle(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}

	public static String getClassReferences(HttpServletRequest request) {
		try {
			ReportResponse webResponse = getWebResponse(request);
			Integer requestId = getRequestId(request);
			PageDetail pageDetail = webResponse.largeClassesResponse.getClassDetails().get(requestId);
			return pageDetail.content;
		} catch (Exception e) {
			s_logger.error("Failed to getClassReferences(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}
	
	public static String getObjectReferencesTitle(HttpServletRequest request) {
		try {
			ReportResponse webResponse = getWebResponse(request);
			Integer requestId = getRequestId(request);
			// Same lookup as the class pages, but against the large-objects details.
			PageDetail pageDetail = webResponse.largeObjectsResponse.objectDetails.get(requestId);
			return pageDetail.title;
		} catch (Exception e) {
			s_logger.error("Failed to getClassReferencesTitle(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}

	public static String getObjectReferences(HttpServletRequest request) {
		try {
			ReportResponse webResponse = getWebResponse(request);
			Integer requestId = getRequestId(request);
			PageDetail pageDetail = webResponse.largeObjectsResponse.objectDetails.get(requestId);
			return pageDetail.content;
		} catch (Exception e) {
			s_logger.error("Failed to getClassReferences(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}
	
	public static String getMemLeakTitle(HttpServletRequest request) {
		try {
			ReportResponse webResponse = getWebResponse(request);
			Integer requestId = getRequestId(request);
			// Memory-leak pages look up memLeakSuspects details by the same request id.
			PageDetail pageDetail = webResponse.memLeakSuspects.objectDetails.get(requestId);
			return pageDetail.title;
		} catch (Exception e) {
			s_logger.error("Failed to getMemLeakTitle(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}
	public static String getMemLeakDetails(HttpServletRequest request) {
		try {
			ReportResponse webResponse = getWebResponse(request);
			Integer requestId = getRequestId(request);
			PageDetail pageDetail = webResponse.memLeakSuspects.objectDetails.get(requestId);
			return pageDetail.content;
		} catch (Exception e) {
			s_logger.error("Failed to getMemLeakDetails(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
	}

	/**
	 * Needs both id and type. The id indexes the chain list kept for that problem type in the
	 * report's summariesMap. An index out of range or a null chain gives ERR_GENERIC; null
	 * means valid.
	 */
	public static String isTypeRefRequestValid(HttpServletRequest request) {
		try {
			String idString = request.getParameter("id");
			String problemTypeString = request.getParameter(TYPE);
			if (!(StringUtil.isValid(idString) && StringUtil.isValid(problemTypeString))) {
				return HeapHTMLBuilders.ERR_SESSION_EXPIRED;
			}

			ProblemType problemType = null;
			try {
				Integer id 		= Integer.valueOf(idString);
				problemType 		= ProblemType.fromText(problemTypeString);
				
				// If summariesMap has no list for the type, summaries is null and the get below
				// throws. This inner catch turns that case, a bad number and an out-of-range index
				// into ERR_GENERIC without logging.
				Map<ProblemType, List<ReferenceChain>> problemSummaries = getWebResponse(request).summariesMap;
				List<ReferenceChain> summaries = problemSummaries.get(problemType);

				ReferenceChain referenceChain = summaries.get(id);
				if (referenceChain != null) {
					return null;
				} else {
					return HeapHTMLBuilders.ERR_GENERIC;
				}
			} catch (Exception e) {
				return HeapHTMLBuilders.ERR_GENERIC;
			}
		} catch (Exception e) {
			s_logger.error("Failed to isClassRefRequestValid(): " + ExceptionUtil.getDetails(e));
			return HeapHTMLBuilders.ERR_GENERIC;
		}
}

}
