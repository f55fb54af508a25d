/*
 * Points the uploadDir and SMTP system properties at a temporary folder and a GreenMail server on
 * a free port. It writes an incident's metadata.txt and stores rules through NotificationLSDAO,
 * which keeps them in ycrash/<ou>/entity/notification.txt. It then runs
 * NotificationEngine.processIncident on a request naming that incident and checks which rules
 * matched and which mails arrived. The properties must be set before the DAO or engine runs, and
 * they are cleared after each test.
 */
package com.renvalor.ycrash.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.NotificationRule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * A new incident is matched against the stored notification rules, and each matching rule's
 * recipients are mailed through SMTP (GreenMail).
 */
class NotificationEngineTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir
	Path uploadDir;

	private MockHttpServletRequest request;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("uploadDir", uploadDir.toString());
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		// The folder mirrors the request below: ou "acme", the date part of ts as 2024/05/14, de
		// "web01", app "shop" and the time part "10-20-30".
		Path incident = Files.createDirectories(uploadDir.resolve("ycrash/acme/2024/05/14/web01/shop/10-20-30"));
		// The hostName here, "web01.prod", is what appears in the mail subject, rather than the
		// request's de value.
		Files.write(incident.resolve("metadata.txt"), Arrays.asList("hostName=web01.prod", "appName=shop", "processId=4242"));

		request = new MockHttpServletRequest("POST", "/yc-fin");
		request.setParameter("ou", "acme");
		request.setParameter("de", "web01");
		request.setParameter("app", "shop");
		request.setParameter("ts", "2024-05-14T10-20-30");
	}

	@AfterEach
	void tearDown() {
		// Clearing the properties keeps later tests from reaching a deleted temp folder or a
		// stopped mail server.
		System.clearProperty("uploadDir");
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	private static NotificationRule rule(String app, String host, String status, String... emails) {
		NotificationRule rule = new NotificationRule();
		rule.setApp(app);
		rule.setHost(host);
		rule.setStatus(status);
		rule.setEmails(Arrays.asList(emails));
		return rule;
	}

	@Test
	void matchingActiveRuleMailsItsRecipients() throws Exception {
		NotificationLSDAO dao = new NotificationLSDAO();
		dao.insert(rule("shop", "web01", "true", "ops@example.org", " dev@example.org "), request);
		// Only the first rule can match: this one is for another app, and the next one is
		// inactive.
		dao.insert(rule("billing", null, "true", "billing@example.org"), request);
		dao.insert(rule("shop", null, "false", "off@example.org"), request);
		assertTrue(Files.exists(uploadDir.resolve("ycrash/acme/entity/notification.txt")));

		List<NotificationRule> matched = NotificationEngine.processIncident(request);

		assertEquals(1, matched.size());
		// The first stored rule got id 1.
		assertEquals(Integer.valueOf(1), matched.get(0).getId());
		MimeMessage[] mails = greenMail.getReceivedMessages();
		// Each recipient gets a separate mail, so one matching rule with two addresses gives two
		// mails.
		assertEquals(2, mails.length);
		assertEquals("ops@example.org", mails[0].getAllRecipients()[0].toString());
		assertEquals("dev@example.org", mails[1].getAllRecipients()[0].toString());
		assertEquals("ycrash incident - shop in web01.prod!", mails[0].getSubject());
		// The report link is built from the request's ou, de, app and ts values on localhost.
		assertTrue(GreenMailUtil.getBody(mails[0]).contains(
				"http://localhost/yc-report.jsp?ou=acme&de=web01&app=shop&ts=2024-05-14T10-20-30"), GreenMailUtil.getBody(mails[0]));
	}

	@Test
	void noMatchingOrActiveRuleSendsNothing() throws Exception {
		NotificationLSDAO dao = new NotificationLSDAO();
		// The host "db" differs from the incident's "web01". The rule below has no app or host but
		// is inactive.
		dao.insert(rule("shop", "db", "true", "ops@example.org"), request);
		dao.insert(rule(null, null, "false", "all@example.org"), request);

		// When nothing matches, processIncident returns null rather than an empty list.
		assertNull(NotificationEngine.processIncident(request));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	/** A rule file that does not parse is kept, not rewritten with the new rule alone. */
	@Test
	void unparsableRulesAreNotOverwritten() throws Exception {
		Path rules = Files.createDirectories(uploadDir.resolve("ycrash/acme/entity")).resolve("notification.txt");
		// A cut-off JSON array stands for a rule file that cannot be parsed.
		Files.writeString(rules, "[{\"id\":1,");

		// insert throws IllegalStateException, and the assertion below checks the file still holds
		// the broken text.
		assertThrows(IllegalStateException.class, () -> new NotificationLSDAO().insert(rule("shop", null, "true", "ops@example.org"), request));
		assertEquals("[{\"id\":1,", Files.readString(rules));
	}
}
