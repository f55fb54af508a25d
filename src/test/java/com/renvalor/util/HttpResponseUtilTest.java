package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.renvalor.framework.api.AcceptType;

/**
 * API answers carry the content type of the accept type, JSON by default, in UTF-8.
 */
class HttpResponseUtilTest {

	/** Records the settings and the body (MockHttpServletResponse.setContentType needs spring-web). */
	private static HttpServletResponse response(Map<String, Object> seen, StringWriter body) {
		PrintWriter writer = new PrintWriter(body);
		return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getWriter")) {
						return writer;
					}
					seen.put(method.getName(), args == null ? null : args[0]);
					return null;
				});
	}

	@Test
	void writesWithContentTypeOfAcceptType() throws Exception {
		Map<String, Object> seen = new HashMap<>();
		StringWriter body = new StringWriter();
		HttpResponseUtil.writeResponse(response(seen, body), "<r>é</r>", AcceptType.XML);
		assertEquals("application/xml", seen.get("setContentType"));
		assertEquals("UTF-8", seen.get("setCharacterEncoding"));
		assertEquals("<r>é</r>", body.toString());

		seen.clear();
		HttpResponseUtil.writeResponse(response(seen, new StringWriter()), "{}");
		assertEquals("application/json", seen.get("setContentType"));
	}
}
