/*
 * Handles a monitoring tool's alert push in one pass: the source parameter picks a transformer,
 * the whole body is read as lines and handed to it with the request, and each ActionRequest it
 * builds is sent in turn through ActionAPIInvoker. The answers are collected in the order of the
 * requests and written back as one JSON array. Nothing is kept between requests; each call builds
 * a new transformer.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.entity.action.ActionResponse;
import com.renvalor.ycrash.entity.alert.AlertSource;
import com.renvalor.ycrash.orchestrator.action.ActionAPIInvoker;
import com.renvalor.ycrash.orchestrator.alert.AlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.DynatraceAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.ELKAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.GrafanaAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.NewRelicAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.NoOpAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.PrometheusAlertSourceTransformer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives an alert that a monitoring tool pushes (parameter "source", an AlertSource name such as
 * "prometheus"), turns it into capture requests through that tool's transformer, sends each to the
 * agent's Action API and answers the agents' responses as JSON.
 */
public class YCAlertReceiverServlet extends HttpServlet {

	public static final String SOURCE = "source";

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String source = request.getParameter(SOURCE);
		// A missing source parameter skips the name lookup and goes straight to the no-op
		// transformer.
		AlertSourceTransformer transformer = transformer(source == null ? null : AlertSource.fromName(source));
		// The body is read in full before any action is sent, so the transformer sees the whole
		// payload at once; an empty body gives an empty list.
		List<String> payload = request.getReader().lines().collect(Collectors.toList());
		List<ActionResponse> responses = new ArrayList<>();
		// Requests are invoked one after another on this thread; an exception from one of them
		// leaves the method before any response is written.
		for (ActionRequest actionRequest : transformer.buildActionRequest(request, payload)) {
			responses.add(ActionAPIInvoker.invoke(actionRequest));
		}
		// Gson writes an empty list as [], so an alert that yields no requests still gets a JSON
		// answer.
		HttpResponseUtil.writeResponse(response, new Gson().toJson(responses), AcceptType.JSON);
	}

	/**
	 * @return the transformer of the source; sources without one (or unknown) get the no-op one.
	 */
	static AlertSourceTransformer transformer(AlertSource source) {
		if (source == null) {
			return new NoOpAlertSourceTransformer();
		}
		switch (source) {
		case PROMETHEUS:
			return new PrometheusAlertSourceTransformer();
		case GRAFANA:
			return new GrafanaAlertSourceTransformer();
		case NEW_RELIC:
			return new NewRelicAlertSourceTransformer();
		case ELK:
			return new ELKAlertSourceTransformer();
		case DYNATRACE:
			return new DynatraceAlertSourceTransformer();
		default:
			return new NoOpAlertSourceTransformer();
		}
	}
}
