/*
 * Turns a BaseJSONResponse into the text of an answer, marking it successful or failed and
 * choosing XML or JSON.
 */
package com.renvalor.framework.api;

import com.google.gson.GsonBuilder;

import org.json.JSONObject;
import org.json.XML;

/**
 * Serialises the API answers that carry only the shared fields of BaseJSONResponse.
 */
public class BaseAPIResponseBuilder {

	/**
	 * Fills the response with the message on success, or with a fault of msg and details on
	 * failure, then serialises it as XML under xmlRootElement or as pretty-printed JSON.
	 *
	 * @return the serialised answer, a String
	 */
	public static Object buildBaseErrorResponse(BaseJSONResponse response, String msg, String details,
			AcceptType acceptType, String xmlRootElement, Boolean isSuccess) {
		// A null isSuccess counts as failure, so only Boolean.TRUE gets the message.
		boolean success = Boolean.TRUE.equals(isSuccess);
		response.setIsSuccess(success);
		if (success) {
			response.setMessage(msg);
		} else {
			response.setFault(new BaseJSONResponse.Fault(msg, details));
		}
		if (acceptType == AcceptType.XML) {
			// org.json builds the object from the bean's getters, then XML.toString wraps it in
			// xmlRootElement.
			return XML.toString(new JSONObject(response), xmlRootElement);
		}
		// disableHtmlEscaping keeps characters such as '&' and '=' in report URLs as they are
		// instead of Gson's escaped forms.
		return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(response);
	}
}
