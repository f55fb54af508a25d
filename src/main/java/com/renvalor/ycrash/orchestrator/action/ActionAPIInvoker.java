/*
 * Sends an action request as JSON to the endpoint it names and maps the JSON reply back into an
 * ActionResponse. Any failure becomes a response with code -1 and the exception message.
 */
package com.renvalor.ycrash.orchestrator.action;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.entity.action.ActionResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActionAPIInvoker {

	private static final Logger s_logger = LogManager.getLogger(ActionAPIInvoker.class);

	public static final String FAILED_MSG = "Sorry! Unable to process your request";

	public static ActionResponse invoke(ActionRequest request) {

		ActionResponse aResponse = new ActionResponse();
		try {
			s_logger.info("Action API Endpoint - " + request.getEndpoint());
			s_logger.info("Unique token - " + request.getActions());
            ObjectMapper mapper = new ObjectMapper();
            // Case-insensitive property matching lets the reply's field names differ in case from
            // ActionResponse's properties when readValue parses it.
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            String payload = mapper.writeValueAsString(request);
			s_logger.info("Action API payload - " + payload);
			String apiResponse = HTTPConnector.postRequest(request.getEndpoint(), payload, "application/json", null);
			s_logger.info("Action API Response - " + apiResponse);
            aResponse = mapper.readValue(apiResponse, ActionResponse.class);
		} catch (Exception e) {
			s_logger.error("Failed to invoke Action API with endpoint: " + request.getEndpoint() + ", Unique token: "
					+ request.getActions() + " - " + ExceptionUtil.getDetails(e));
			// aResponse is replaced only by a successful parse, which is the last step, so here it
			// is still the empty instance created above.
			aResponse.setCode(-1);
			aResponse.setMsg(e.getMessage());
		}

		return aResponse;
	}
}
