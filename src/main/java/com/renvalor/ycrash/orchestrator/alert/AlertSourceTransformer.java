package com.renvalor.ycrash.orchestrator.alert;

import com.renvalor.ycrash.entity.action.ActionRequest;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Each alert source turns its pushed payload lines into zero or more Action API requests.
 */
public interface AlertSourceTransformer {
    /**
     * Build the Action API requests for each alerts pushed by all alert sources.
     */
    public List<ActionRequest> buildActionRequest(HttpServletRequest request, List<String> payload);
}
