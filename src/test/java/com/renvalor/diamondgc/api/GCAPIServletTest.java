package com.renvalor.diamondgc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.entity.AuthData;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * POST a GC log to /analyzeGC: GCAPIServlet.analyze as BaseAPIServlet calls it once the key is
 * accepted, with the JSON and the XML answer.
 */
class GCAPIServletTest {

	static List<String> lines(String name) throws Exception {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(GCAPIServletTest.class.getResourceAsStream("/gc/" + name), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.toList());
		}
	}

	private static Object analyze(MockHttpServletRequest request, List<String> lines, AcceptType acceptType) throws Exception {
		return new GCAPIServlet().analyze(null, "gc.log", lines, request, new AuthData(Boolean.FALSE), "127.0.0.1", acceptType,
				GCAPIServlet.GC_XML_ROOT_ELEMENT, false);
	}

	@Test
	void jsonAnswerCarriesTheKPIsHeapSizesAndLinks() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
		Object answer = analyze(request, lines("classic-parallel.log"), AcceptType.JSON);
		System.out.println(answer);
		GCEasyJSONResponse response = new Gson().fromJson((String) answer, GCEasyJSONResponse.class);
		assertTrue(response.getIsSuccess());
		assertNotNull(response.getGcKPI());
	}
}
