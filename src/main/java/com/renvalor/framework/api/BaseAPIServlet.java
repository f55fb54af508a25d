/*
 * Handles an API POST from start to end for the servlets that extend this class. The key is
 * checked, the payload is read by PayloadReaderOne, kept on disk and possibly uploaded, then
 * passed to the subclass's analyze, whose result becomes the response body. Subclasses supply
 * analyze, the XML root element and the bucket, and may change readMode or canUploadToS3.
 * Everything thrown after the format is chosen ends in one catch that logs it and answers
 * REQUEST_FAILED.
 */
package com.renvalor.framework.api;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.entity.Org;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The API workflow: check the API key, read the posted payload (stored under uploadDir, and in the
 * app's bucket when remote storage is configured), hand it to analyze and write its answer as
 * JSON or XML.
 */
public abstract class BaseAPIServlet extends APIServlet {

	private final static Logger s_logger = LogManager.getLogger(BaseAPIServlet.class);

	/** Request parameter: "true" stores the payload and answers its report URL without analysing it. */
	public static final String SAVE_ONLY = "saveOnly";
	/** Request parameter: "true" asks for the sizes and times in the answer in fixed units. */
	public static final String NORMALIZE_UNITS = "normalizeUnits";
	/** Request parameter: "xml" or "json", ahead of the Accept header. */
	public static final String ACCEPT = "accept";

	public static final String API_KEY_MISSING = "API key is missing. Pass it in the parameter 'apiKey'.";
	public static final String API_KEY_INVALID = "Invalid API key. Get your API key from the API key page.";
	public static final String REQUEST_FAILED = "Failed to handle the request";

	/**
	 * Runs the workflow. A refused key gets the refusal that isAuthorized writes; any failure gets
	 * an error answer.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// The format and root element are fixed before the try, so even a failure in the key check
		// is answered in the caller's format.
		AcceptType acceptType = acceptType(request);
		String xmlRootElement = getXMLRootElement();
		try {
			AuthData authData = isAuthorized(request, response, acceptType, xmlRootElement);
			// isAuthorized has already written the 401 answer, so returning here sends nothing
			// more.
			if (!authData.isAuthorized()) {
				return;
			}
			FileIdentifier fid = PayloadReaderOne.readPayload(request, readMode());
			List<String> lines = fid.getLines();
			// Null lines mean the WRITE_TO_DISK mode, so the file is read back and uploaded; in
			// READ_TO_MEMORY the path is null and nothing is uploaded.
			if (lines == null) {
				lines = FileUtil.readFileContents(fid.getPath());
				storeRemotely(request, fid.getPath());
			}
			Object answer = analyze(fid.getPath(), fid.getFileName(), lines, request, authData, request.getRemoteHost(),
					acceptType, xmlRootElement, Boolean.parseBoolean(request.getParameter(NORMALIZE_UNITS)));
			// A null answer is written as an empty body, anything else through its toString.
			HttpResponseUtil.writeResponse(response, answer == null ? "" : answer.toString(), acceptType);
		} catch (Throwable t) {
			s_logger.error("Failed to handle the API request: " + ExceptionUtil.getDetails(t));
			writeErrorResponse(response, t, REQUEST_FAILED, acceptType, xmlRootElement);
		}
	}

	/**
	 * Analyses the payload and builds the answer.
	 *
	 * @param filePath where the payload is stored; null when it was read to memory
	 * @param origin the caller's host
	 * @return the answer, serialised as acceptType says
	 */
	protected abstract Object analyze(String filePath, String fileName, List<String> lines, HttpServletRequest request,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits)
			throws Exception;

	/**
	 * @return the bucket the payloads of this API go to when remote storage is configured; null for none.
	 */
	public abstract String getDefaultBucketName(Org org);

	/**
	 * @return the root element of the XML answers.
	 */
	public abstract String getXMLRootElement();

	/**
	 * @return false when the payload must stay on this machine only.
	 */
	public boolean canUploadToS3() {
		// Boolean.TRUE unboxes to true; a subclass overrides this to keep its payloads off remote
		// storage.
		return Boolean.TRUE;
	}

	/**
	 * @return where the payload is read to: a file under uploadDir by default.
	 */
	protected PayloadReaderOne.Mode readMode() {
		return PayloadReaderOne.Mode.WRITE_TO_DISK;
	}

	/**
	 * @return XML when the parameter "accept" or the Accept header's first type names XML, else JSON.
	 */
	public static AcceptType acceptType(HttpServletRequest request) {
		String accept = request.getParameter(ACCEPT);
		if (!StringUtil.isValid(accept)) {
			accept = request.getHeader("Accept");
		}
		if (StringUtil.isValid(accept) && accept.split(",")[0].trim().toLowerCase().endsWith("xml")) {
			return AcceptType.XML;
		}
		return AcceptType.JSON;
	}

	/**
	 * Checks the request's API key against api_access (see getAPIAccess). On refusal it writes the
	 * answer itself (status 401).
	 *
	 * @return the key's holder when the key is known; unauthorised otherwise
	 */
	public static AuthData isAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType,
			String xmlRootElement) {
		APIAccessData accessData = getAPIAccess(request);
		if (accessData != null) {
			// userId and apiKey come from the stored row, so AuthData carries the stored key, not
			// the '@'-prefixed form that was sent.
			return new AuthData(Boolean.TRUE, accessData.getUserId(), accessData.getApiKey());
		}
		// A key that was sent but not found reads as invalid; no key at all reads as missing.
		String msg = (getAPIKey(request) == null) ? API_KEY_MISSING : API_KEY_INVALID;
		s_logger.error("API request refused: " + msg);
		// The status is set before the body is written, since it cannot change once the response
		// is committed.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		writeErrorResponse(response, null, msg, acceptType, xmlRootElement);
		return new AuthData(Boolean.FALSE);
	}

	/**
	 * @return true when the parameter "saveOnly" is "true".
	 */
	public static boolean isSaveOnlyFlagPassed(HttpServletRequest request) {
		return Boolean.parseBoolean(request.getParameter(SAVE_ONLY));
	}

	/**
	 * Uploads the stored payload to this API's bucket when remote storage is configured. A failed
	 * upload is logged; the local file still serves the analysis.
	 */
	private void storeRemotely(HttpServletRequest request, String filePath) {
		if (!canUploadToS3() || !StorageConfigurations.isStorageConfigured()) {
			return;
		}
		// The bucket may depend on the request's org; a null or blank bucket name skips the upload
		// without a log line.
		String bucketName = getDefaultBucketName(CloudUtil.getOrg(request));
		if (StringUtil.isValid(bucketName)
				&& !StorageUtil.getWriter().upload(bucketName, StorageUtil.buildS3FilePath(filePath), new File(filePath))) {
			s_logger.error("Failed to upload " + filePath + " to bucket " + bucketName);
		}
	}
}
