package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.framework.connector.JDBCConnector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The e-mail API through BaseAPIServlet's workflow: API key check against api_access (local
 * database), payload stored under uploadDir, mail sent through a GreenMail SMTP server.
 */
class EmailNotificationServletTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	private static final String PAYLOAD = "{\"from\":\"me@example.org\",\n\"to\":\"you@example.org\",\n\"subject\":\"Hi\",\n\"body\":\"Lunch\"}";

	@TempDir
	Path uploadDir;

	/** No real user has a negative id. */
	private final int userId = -(int) (System.nanoTime() % 1_000_000_000L) - 1;
	private final String apiKey = "email-test-" + userId;

	@BeforeEach
	void setUp() {
		System.setProperty("uploadDir", uploadDir.toString());
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		new APIAccessDAO().insert(userId, apiKey, 100, 30, "127.0.0.1");
	}

	@AfterEach
	void tearDown() throws Exception {
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM api_access WHERE user_id = ?")) {
			statement.setInt(1, userId);
			statement.execute();
		}
	}

	private MockHttpServletResponse post(String key) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/email-notification");
		if (key != null) {
			request.setParameter("apiKey", key);
		}
		request.setContent(PAYLOAD.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new EmailNotificationServlet().doPost(request, response);
		return response;
	}

	@Test
	void knownKeySendsTheMail() throws Exception {
		MockHttpServletResponse response = post("my-ou@" + apiKey);

		assertTrue(new JSONObject(response.getContentAsString()).getBoolean("isSuccess"));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Hi", received[0].getSubject());
		assertEquals("Lunch", received[0].getContent().toString().trim());
	}

	@Test
	void missingOrUnknownKeyIsRefusedBeforeAnyMail() throws Exception {
		MockHttpServletResponse noKey = post(null);
		MockHttpServletResponse unknownKey = post("no-such-key-" + userId);

		assertEquals(401, noKey.getStatus());
		assertEquals("API key is missing. Pass it in the parameter 'apiKey'.",
				new JSONObject(noKey.getContentAsString()).getJSONObject("fault").getString("reason"));
		assertEquals(401, unknownKey.getStatus());
		assertTrue(unknownKey.getContentAsString().contains("Invalid API key"));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
