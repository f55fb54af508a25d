/*
 * Fallback transformer that ignores both the HTTP request and the payload and always returns a new
 * empty list, so the caller sends no actions; its only side effect is an info log line.
 */
package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoOpAlertSourceTransformer implements  AlertSourceTransformer {

    private final static Logger s_logger = LogManager.getLogger(NoOpAlertSourceTransformer.class);

    @Override
    public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload) {
        s_logger.info("NoOpAlertSourceTransformer invoked!");
        List<ActionRequest> requests = new ArrayList<>();
        return requests;
    }
}
