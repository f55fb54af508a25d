package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Payload joining, JSON escaping, link prefixes and masking of secret system properties.
 */
class TextUtilTest {

	@Test
	void joinedPayloadStillParsesAsJson() {
		List<String> payload = List.of("{", "  \"from\" : \"me\",", "  \"subject\" : \"Hi there\"", "}");
		JSONObject json = new JSONObject(TextUtil.makeSingleLine(payload, Boolean.TRUE));
		assertEquals("Hi there", json.getString("subject"));
	}

	@Test
	void escapedNameStaysOneStringInQuotes() {
		String name = "pool 'main' \"x\" \\ \n";
		JSONArray array = new JSONArray("['" + TextUtil.escapeJSON(name) + "', \"" + TextUtil.escapeJSON(name) + "\"]");
		assertEquals(name, array.getString(0));
		assertEquals(name, array.getString(1));
	}

	@Test
	void urlPrefixEndsWithSlash() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName("example.org");
		request.setServerPort(8080);
		request.setContextPath("/app");
		assertEquals("http://example.org:8080/app/", TextUtil.getUrlPrefix(request));

		request.setScheme("https");
		request.setServerPort(443);
		request.setContextPath("");
		assertEquals("https://example.org/", TextUtil.getUrlPrefix(request));
	}

	@Test
	void masksSecretPropertiesOnly() {
		assertEquals("********", TextUtil.getMaskData("javax.net.ssl.keyStorePassword", "abc"));
		assertEquals("********", TextUtil.getMaskData("aws.secretKey", "s3cr3t"));
		assertEquals("/usr/lib/jvm", TextUtil.getMaskData("java.home", "/usr/lib/jvm"));
		assertEquals("host01", TextUtil.removeNonAlphanumeric("host-01/../"));
	}
}
