/*
 * Handles an API call that sends an email. The request content holds JSON with from, to, subject
 * and body. It is joined into one line, parsed, and handed to EmailSender.send. The reply is built
 * by BaseAPIResponseBuilder with a success or failure message; its final flag is TRUE when sending
 * succeeded and FALSE otherwise.
 */
package com.renvalor.util;

import com.renvalor.entity.Org;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.notification.EmailSender;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class EmailNotificationServlet extends BaseAPIServlet {

    private static final Logger s_logger = LogManager.getLogger(EmailNotificationServlet.class);

    // JSON KEYS
    public static final String FROM= "from";
    public static final String TO= "to";
    public static final String SUBJECT= "subject";
    public static final String BODY= "body";

    // RES MESSAGES
    public static final String SUCCESS_MESSAGE = "Email send successfully";
    public static final String FAILED_MESSAGE = "Failed to send email";


    protected Object analyze(String filePath, String fileName, List<String> content, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {


        BaseJSONResponse baseResponse = new BaseJSONResponse();

        /* SAMPLE PAYLOAD
         * application/json
          {
                "from" : "me",
                "to" :  "<recipient>",
                "subject" : "Hi",
                "body": "I am going for lunch"
          }
         */
        try {

            // get the payload
            String payload = TextUtil.makeSingleLine(content, Boolean.TRUE);
            // The whole payload, including the body text, is written to the info log.
            s_logger.info("raw payload: " + payload);

            // mapping to JSON
            JSONObject payloadJSON = new JSONObject(payload);

            // JSONObject.getString throws when a key is missing. That lands in the catch, so an
            // incomplete payload gets the failure response.
            String from = payloadJSON.getString(FROM);
            String to = payloadJSON.getString(TO);
            String subject = payloadJSON.getString(SUBJECT);
            String body = payloadJSON.getString(BODY);

            // The last three arguments are passed as null.
            EmailSender.send(from, to, subject, body, null, null, null);

            // successfully sent the email
            return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, SUCCESS_MESSAGE, SUCCESS_MESSAGE, acceptType, xmlRootElement, Boolean.TRUE);

        } catch (Exception e) {
            s_logger.error("Failed to send email " + ExceptionUtil.getDetails(e));
        }

        return BaseAPIResponseBuilder.buildBaseErrorResponse(baseResponse, FAILED_MESSAGE, FAILED_MESSAGE, acceptType, xmlRootElement, Boolean.FALSE);
    }

    /**
     * This servlet names no default bucket for any org.
     */
    @Override
    public String getDefaultBucketName(Org org) {
        return null;
    }

    public String getXMLRootElement() {
        return null;
    }

}
