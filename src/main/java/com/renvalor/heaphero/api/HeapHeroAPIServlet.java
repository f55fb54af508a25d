/*
 * Serves heap-dump analysis over HTTP POST. doPost tags the upload and sets file-name attributes,
 * checks authorization, writes the payload to disk, then analyzes it and writes the result as JSON
 * or XML before recording incident details. The public analyze runs the private analyze, turns its
 * Exception failures into an error body, and in every case hands the metadata to
 * HDStorageManager.uploadAndCleanup. The private analyze has PowerBroker fill two problem printers
 * and a HeapHeroJSONResponse, copies one printer's problems in, rejects a response without a valid
 * total size, adds share links and serializes the result.
 */
package com.renvalor.heaphero.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;

public class HeapHeroAPIServlet extends HttpServlet {
	protected static final Logger s_logger = LogManager
			.getLogger(HeapHeroAPIServlet.class);
	public static String HEAP_DUMP_NOT_FOUND = "Heap Dump not sent in the request";
	public static final String CONTENT_TYPE_NOT_FOUND = "Content-Type parameter not found. Please pass Content-Type in HTTP URL or in a request header.";
	/**
	 * Root element name for XML bodies and error responses; getXMLRootElement returns it for the
	 * authorization check.
	 */
	public static final String HH_XML_ROOT_ELEMENT = "heapheroResponse";

	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		HDMetaData metadata = null;
		try {
			// Runs before the payload is read, so the file-name attributes it sets are already on
			// the request by then.
			preProcess(request, response);
			AcceptType acceptType = BaseAPIServlet.acceptType(request);
			s_logger.info("Accept Type: " + acceptType);
			AuthData authData = BaseAPIServlet.isAuthorized(request, response,
					acceptType, getXMLRootElement());
			// When the check fails, doPost returns without writing anything further itself.
			if (!authData.isAuthorized()) {
				return;
			}
			// The upload is written to disk, and its path seeds the metadata that is passed
			// through analysis and cleanup.
			FileIdentifier fid = PayloadReaderOne.readPayload(request,
					PayloadReaderOne.Mode.WRITE_TO_DISK);
			metadata = new HDMetaData(fid.getPath(), request);
			String json = analyze(fid, request, response, authData, metadata);
			s_logger.info("Heap API Response: " + json);
			// A null body means nothing is written and no incident details are recorded; incident
			// details are recorded only after the response has been written.
			if (json != null) {
				HttpResponseUtil.writeResponse(response, json, acceptType);
				CalendarIncidentBuilder.createHDDetails(metadata, json, request,
						response);
			}
			return;
		} catch (IllegalStateException e) {
			handleMemoryLimitError(e, request, response);
		} catch (Throwable e) {
			s_logger.error("Failed to handle API request: "
					+ ExceptionUtil.getDetails(e));
			APIServlet.writeErrorResponse(response, e,
					"Failed to handle the request",
					BaseAPIServlet.acceptType(request), HH_XML_ROOT_ELEMENT);
		}
	}

	/**
	 * Writes the error in the client's accept type and uses the exception's own message as the
	 * text.
	 */
	protected void handleMemoryLimitError(Exception e,
			HttpServletRequest request, HttpServletResponse response) {
		APIServlet.writeErrorResponse(response, e, e.getMessage(),
				BaseAPIServlet.acceptType(request), HH_XML_ROOT_ELEMENT);
	}

	protected void preProcess(HttpServletRequest request,
			HttpServletResponse response) {
		// Cool-tools and remote-location requests are tagged as web uploads, and all other
		// requests as API uploads.
		String tag = (AppOffering.isCoolToolsRequest(request)
				|| AppOffering.isRemoteLocation(request)) ? "web upload"
						: "api upload";
		StringBuilder calendarIncidentDir = CalendarIncidentBuilder
				.create(request, response, tag);
		// A non-null incident directory means the dump is stored inside it: the name comes from
		// the request held under childRequest, and the path joins directory, separator and name,
		// e.g. incidents/a, / and h.hprof give incidents/a/h.hprof.
		if (calendarIncidentDir != null) {
			HttpServletRequest childRequest = (HttpServletRequest) request
					.getAttribute("childRequest");
			StringBuilder hdFileName = YCReceiverServletHeap
					.computeHDFileName(childRequest);
			StoreMan storeMan = StoreMan.getInstance(request);
			request.setAttribute("fileNameAsIs", hdFileName.toString());
			String filePath = new StringBuilder(calendarIncidentDir)
					.append(storeMan.separator()).append(hdFileName).toString();
			request.setAttribute("filePathAsIs", filePath);
		} else if (request.getParameter("fileName") == null) {
			request.setAttribute("fileNameAsIs",
					UUID.randomUUID() + ".hprof");
		}
	}

	/**
	 * Returns the String built by buildResponseObject; any Exception is logged and rethrown
	 * unchanged, so the public analyze can turn it into an error body.
	 */
	private Object analyze(String filePath, HttpServletRequest request,
			HDMetaData metaData, AcceptType acceptType, String shareURLPrefix)
					throws Throwable {
		Object json = null;
		try {
			// Both printers get the same premium flag; PowerBroker fills them along with
			// webResponse and apiResponse, and setProblems then keeps only one of them.
			ProblemPrinter matRCAReport = new ProblemPrinter(
					AppOffering.displayFTPremiumFeature(request));
			ProblemPrinter superPowerRCAReport = new ProblemPrinter(
					AppOffering.displayFTPremiumFeature(request));
			WebResponse webResponse = new WebResponse();
			HeapHeroJSONResponse apiResponse = new HeapHeroJSONResponse();
			PowerBroker.webInvoke(filePath, metaData, matRCAReport,
					superPowerRCAReport, request, webResponse, apiResponse);
			setProblems(matRCAReport, superPowerRCAReport, request, apiResponse);
			// A response whose total size is not valid counts as a failed analysis.
			if (!isValid(apiResponse)) {
				throw new IllegalStateException("Failed to handle request");
			}
			// shareURLPrefix is null when this is called from the public analyze; if the link
			// cannot be built it is empty, and the PDF link then becomes just
			// &isPrinterFriendly=true.
			String graphURL = buildGraphURL(request, shareURLPrefix, metaData);
			graphURL = CloudUtil.replaceHost(graphURL);
			apiResponse.setGraphURL(graphURL);
			apiResponse.setWebReport(graphURL);
			apiResponse.setPDFReport(
					graphURL + "&" + "isPrinterFriendly" + "=true");
			json = buildResponseObject(acceptType, apiResponse, request);
			return json;
		} catch (Exception e) {
			s_logger.error(
					"Failed to analyze heap dump: " + ExceptionUtil.getDetails(e));
			throw e;
		}
	}

	/**
	 * Leaves apiResponse unchanged when it is null or when the mapping returns no list.
	 */
	public static void setProblems(ProblemPrinter matRCAReport,
			ProblemPrinter superPowerRCAReport, HttpServletRequest request,
			HeapHeroJSONResponse apiResponse) {
		if (apiResponse == null) {
			return;
		}
		// Which printer holds the problems depends on whether PowerBroker ran the MAT process.
		ProblemPrinter rcaReport = (PowerBroker.isMatProcess()) ? matRCAReport
				: superPowerRCAReport;
		// yCrash reports get their problems in header form, and all other requests in API
		// description form.
		ProblemCountDescriptionType dataType = (AppOffering
				.isYCrashReport(request)) ? ProblemCountDescriptionType.YC_HEADER
						: ProblemCountDescriptionType.API_DESCRIPTION;
		List<Problem> problems = ThreadDumpAPIResponseBuilder
				.mapProblemPrinter(rcaReport, dataType);
		if (problems != null) {
			apiResponse.setProblem(problems);
		}
	}

	/**
	 * True only when a response exists and its total size passes StringUtil.isValid; a missing
	 * response or any exception during the check gives false.
	 */
	public static boolean isValid(HeapHeroJSONResponse apiResponse) {
		try {
			if (apiResponse == null) {
				return Boolean.FALSE;
			}
			if (StringUtil.isValid(apiResponse.getTotalSize())) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error(
					"Failed to isValid: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * The finally block runs whether analysis succeeds, fails with an Exception or fails with an
	 * Error, so the metadata reaches HDStorageManager.uploadAndCleanup on every call; Errors still
	 * propagate after it.
	 */
	public String analyze(FileIdentifier fid, HttpServletRequest request,
			HttpServletResponse response, AuthData authData,
			HDMetaData metaData) throws Throwable {
		String json = null;
		AcceptType acceptType = BaseAPIServlet.acceptType(request);
		try {
			json = (String) analyze(fid.getPath(), request, metaData,
					acceptType, null);
		} catch (Exception e) {
			s_logger.error(
					"Failed to analyze heap dump:" + ExceptionUtil.getDetails(e));
			// A failure becomes an error body instead of an exception, so doPost still has a
			// response to write.
			json = (String) APIResponseBuilder.buildErrorResponse(e,
					e.getMessage(), AcceptType.JSON, "ycrashReceiver");
		} finally {
			HDStorageManager.uploadAndCleanup(metaData, request);
		}
		return json;
	}

	public String getXMLRootElement() {
		return HH_XML_ROOT_ELEMENT;
	}

	/**
	 * Returns an empty string instead of throwing, so a failure to build the link never stops the
	 * analysis.
	 */
	public static String buildGraphURL(HttpServletRequest request,
			String shareURLPrefix, HDMetaData metaData) {
		try {
			return ShareURLUtil.generateHeapHeroShareURL(request,
					shareURLPrefix, metaData);
		} catch (Exception e) {
			s_logger.error(
					"Failed to buildGraphURL: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	public static Object buildResponseObject(AcceptType acceptType,
			HeapHeroJSONResponse response, HttpServletRequest request) {
		// XML goes through org.json, which reads the response's public getters, while JSON goes
		// through Gson, which reads its fields, so the two formats can name and include properties
		// differently.
		switch (acceptType) {
		case XML:
			JSONObject obj = new JSONObject(response);
			return XML.toString(obj, HH_XML_ROOT_ELEMENT);
		case JSON:
		default:
			// HTML escaping is turned off, so characters such as < and & appear literally in JSON
			// strings instead of as unicode escapes.
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			return gson.toJson(response);
		}
	}
}
