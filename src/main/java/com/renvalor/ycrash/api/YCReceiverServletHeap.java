/*
 * Receives heap dumps for root-cause analysis and either answers once the analysis has finished or
 * acknowledges at once while a background thread does the work. analyze uses isSynchCall on the
 * waitFor parameter to choose. The synchronous path runs HeapReceiverAsynchPostProcessor.call on
 * the request thread and returns its output. The asynchronous path first writes an empty
 * in-progress marker into the RCA storage directory, then starts the same processor on a new
 * thread and returns a JSON true. computeHDFileName builds the stored dump name from request
 * parameters, and handleMemoryLimitError reports a memory-limit failure to both the client and
 * storage.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCReceiverServletHeap extends HeapHeroAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(YCReceiverServletHeap.class);

	public final static String HD_ANALYSIS_IN_PROGRESS = "hd-analysis-in-progress.txt";

	public final static StringBuilder DEFAULT_FILE_NAME = new StringBuilder("heap-dump-yc.bin");
	public final static String YC_BIN_EXTENSION = "-yc.bin";

	/**
	 * Builds "{de}-{time}-{app}-yc.bin"; for example de "env1", ts "xT1030" and app "shop" give
	 * "env1-1030-shop-yc.bin". Any exception, such as a missing ts (null split) or a ts with no T
	 * (index out of bounds), falls back to the shared DEFAULT_FILE_NAME.
	 */
	public static StringBuilder computeHDFileName(HttpServletRequest request) {
		try {
			String de = TextUtil.removeNonAlphanumeric(request.getParameter("de"));

			/*
			 * File name format: "{de}-{time}-{app}-yc.bin". The app name keeps
			 * dumps of several apps from the same environment taken at the same
			 * time apart; "yc" is used when no app is given.
			 */
			String app = request.getParameter("app");
			// Slashes and backslashes are removed from the app name and time token, so neither can
			// add path separators to the file name.
			app = (app != null) ? stripPathSeparators(app) : "yc";

			String ts = request.getParameter("ts");
			// Only the token after the first T becomes the time part; text after any later T is
			// dropped.
			String[] tsTokens = ts.split("T");

			return new StringBuilder().append(de).append("-").append(stripPathSeparators(tsTokens[1])).append("-").append(app).append("-yc.bin");
		} catch (Exception e) {
			s_logger.error("Failed to compute Heap dump file Name: " + ExceptionUtil.getDetails(e));
			return DEFAULT_FILE_NAME;
		}
	}

	private static String stripPathSeparators(String value) {
		return value.replace("/", "").replace("\\", "");
	}

	@Override
	public String getXMLRootElement() {
		return "ycrashReceiver";
	}

	@Override
	public String analyze(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData, HDMetaData metaData) throws Throwable {
		return isSynchCall(request) ? synchProcess(fid, request, response, authData, metaData) : asynchProcess(fid, request, response, authData, metaData);
	}

	/**
	 * Only a non-blank waitFor that Boolean.valueOf reads as true (case-insensitively "true")
	 * makes the call synchronous; an absent value, "yes" or any failure gives the asynchronous
	 * path.
	 */
	public static boolean isSynchCall(HttpServletRequest request) {
		try {
			String waitFor = request.getParameter("waitFor");
			if ((StringUtil.isValid(waitFor)) && (Boolean.valueOf(waitFor).booleanValue())) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.info("Failed to determine whether it's synchronous call: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	@Override
	protected void handleMemoryLimitError(Exception e, HttpServletRequest request, HttpServletResponse response) {
		// The error JSON is built once so the client and the stored response carry the same text.
		String json = (String) APIResponseBuilder.buildErrorResponse(e, e.getMessage(), AcceptType.JSON, "ycrashReceiver");
		try {
			HttpResponseUtil.writeResponse(response, json, BaseAPIServlet.acceptType(request));

			/*
			 * HD File processing hasn't started at this point, thus write the
			 * error output to storage directly.
			 */
			HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(null, request, response, null, null);
			// The processor is built with null fid, auth data and metadata because it is used here
			// only to write the stored response.
			asynchPP.writeHDAPIResponseToStorage(json, request);
		} catch (Exception ee) {
			s_logger.error("Failed to handle MemoryLimitError. Thus trying with child request " + ExceptionUtil.getBriefDetails(ee));

			try {
				// The fallback takes the request stored under the "childRequest" attribute and
				// retries only the storage write; the client response is not written again on this
				// path.
				HttpServletRequest childRequest = (HttpServletRequest) request.getAttribute("childRequest");
				HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(null, childRequest, response, null, null);
				asynchPP.writeHDAPIResponseToStorage(json, childRequest);
			} catch (Exception eee) {
				s_logger.error("Failed to handle MemoryLimitError: " + ExceptionUtil.getBriefDetails(eee));
			}
		}
	}

	/*
	 * Starts the analysis in a background thread and acknowledges right away.
	 */
	private String asynchProcess(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData, HDMetaData metaData) throws Throwable {
		/*
		 * Marks the HD analysis as in-progress so that polling clients can see
		 * it is being processed.
		 */
		createHDAnalysisInProgressFile(request);

		// The marker is written before the thread starts, so a client polling right after the
		// acknowledgement already finds it.
		HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(fid, request, response, authData, metaData);
		Thread thread = new Thread(asynchPP);
		thread.start();
		return buildAckResponse();
	}

	/*
	 * Process asynch response using the post processor, and return the same
	 * to consumer client.
	 */
	private String synchProcess(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData, HDMetaData metaData) throws Throwable {
		HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(fid, request, response, authData, metaData);
		// call() runs on this thread, so the HTTP request stays open until the analysis completes.
		return (String) asynchPP.call();
	}

	private static void createHDAnalysisInProgressFile(HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);

		StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
		// The marker path is the storage directory text followed directly by the marker file name.
		String filePath = storageDir.append(HD_ANALYSIS_IN_PROGRESS).toString();
		// An empty line list gives an empty marker file; only its presence matters.
		storeMan.create(filePath, new ArrayList<String>());
	}

	private static String buildAckResponse() {
		return new Gson().toJson(Boolean.TRUE);
	}
}
