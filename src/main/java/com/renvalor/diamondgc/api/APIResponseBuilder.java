package com.renvalor.diamondgc.api;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;

/**
 * Builds the GC API's answers, as JSON or as XML under the given root element.
 */
public class APIResponseBuilder extends BaseAPIResponseBuilder {

	/** The GC API's XML root, as GCAPIServlet names it. */
	private static final String XML_ROOT_ELEMENT = "gceasyResponse";

	/**
	 * @return the failure answer with msg as its reason and no details.
	 */
	public static Object buildErrorResponse(String msg, AcceptType acceptType, String xmlRootElement) {
		return buildErrorResponse(msg, null, acceptType, xmlRootElement);
	}

	/**
	 * @return the failure answer with msg as its reason and the given details.
	 */
	public static Object buildErrorResponse(String msg, String details, AcceptType acceptType, String xmlRootElement) {
		return buildBaseErrorResponse(new BaseJSONResponse(), msg, details, acceptType, xmlRootElement, Boolean.FALSE);
	}

	/**
	 * @return the failure answer with msg as its reason and the throwable's message as details.
	 */
	public static Object buildErrorResponse(Throwable e, String msg, AcceptType acceptType, String xmlRootElement) {
		return buildErrorResponse(msg, e == null ? null : String.valueOf(e.getMessage()), acceptType, xmlRootElement);
	}

	/**
	 * @return the answer to a save-only request: success with the report's address and no analysis.
	 */
	public static Object buildSaveOnlyResponse(String shareURL, AcceptType acceptType) {
		BaseJSONResponse response = new BaseJSONResponse();
		response.setWebReport(shareURL);
		return buildBaseErrorResponse(response, "File saved", null, acceptType, XML_ROOT_ELEMENT, Boolean.TRUE);
	}
}
