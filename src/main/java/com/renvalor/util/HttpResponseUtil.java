/*
 * Writes text API responses as UTF-8 with the content type of an AcceptType, JSON when none is
 * given.
 */
package com.renvalor.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import com.renvalor.framework.api.AcceptType;

/**
 * Writes API answers to the response.
 */
public class HttpResponseUtil {

	/**
	 * Writes the content as UTF-8 JSON.
	 */
	public static void writeResponse(HttpServletResponse response, String content) throws IOException {
		writeResponse(response, content, AcceptType.JSON);
	}

	/**
	 * Writes the content as UTF-8 with the content type of the accept type (JSON when null).
	 */
	public static void writeResponse(HttpServletResponse response, String content, AcceptType acceptType) throws IOException {
		AcceptType type = acceptType == null ? AcceptType.JSON : acceptType;
		// The encoding must be set before getWriter is called; afterwards the container keeps its
		// default charset for the writer.
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		response.setContentType(type.contentType());
		PrintWriter writer = response.getWriter();
		writer.write(content == null ? "" : content);
		// Flushing commits the response; the writer is left open for the container to close.
		writer.flush();
	}
}
