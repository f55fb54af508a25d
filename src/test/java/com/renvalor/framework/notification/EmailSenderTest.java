/*
 * Sends mail through EmailSender to an in-process GreenMail SMTP server on a dynamic port,
 * configured only through system properties. Each test points mail.smtp.host and mail.smtp.port at
 * the server, and every property listed in SETTINGS is cleared afterwards, so a login or a dead
 * port set by one test never reaches the next. The tests cover delivery of subject, body, sender,
 * copies and reply-to; use of the configured login; an exception when no server listens; and
 * EmailSenderManager's default route through SMTP.
 */
package com.renvalor.framework.notification;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Sends through a GreenMail SMTP server, with the settings as system properties.
 */
class EmailSenderTest {

	/**
	 * The account registered here is the one configuredLoginIsUsed signs in as; only its
	 * configured password lets the second send succeed.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("robot@company.example", "robot", "secret"));

	/**
	 * Lists every property any test may set, so clearSettings also removes the user and password,
	 * not only the two set in pointAtServer.
	 */
	private static final String[] SETTINGS = { "mail.smtp.host", "mail.smtp.port", "mail.smtp.user", "mail.smtp.password", "mail.sender" };

	@BeforeEach
	void pointAtServer() {
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
	}

	@AfterEach
	void clearSettings() {
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
	}

	@Test
	void sendDeliversSubjectBodyAndCopies() throws Exception {
		// GreenMail keeps one copy per recipient, so two To addresses plus one Cc address give the
		// three received messages counted below.
		EmailSender.send("team@company.example", "a@example.org, b@example.org", "Trial ends", "Körper text", "c@example.org", null, "sales@company.example");

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(3, received.length);
		MimeMessage message = received[0];
		assertEquals("Trial ends", message.getSubject());
		// The non-ASCII character checks that the body survives encoding unchanged.
		assertEquals("Körper text", message.getContent().toString());
		assertEquals("team@company.example", ((InternetAddress) message.getFrom()[0]).getAddress());
		assertEquals(2, message.getRecipients(RecipientType.TO).length);
		assertArrayEquals(new Address[] { new InternetAddress("c@example.org") }, message.getRecipients(RecipientType.CC));
		assertArrayEquals(new Address[] { new InternetAddress("sales@company.example") }, message.getReplyTo());
	}

	@Test
	void configuredLoginIsUsed() throws Exception {
		System.setProperty("mail.smtp.user", "robot");
		System.setProperty("mail.smtp.password", "wrong");
		// A wrong password must surface as AuthenticationFailedException rather than a silent
		// send. With the right password the same call then delivers exactly one message, which
		// shows that the failed attempt delivered nothing.
		assertThrows(AuthenticationFailedException.class, () -> EmailSender.send("team@company.example", "a@example.org", "s", "b"));

		System.setProperty("mail.smtp.password", "secret");
		EmailSender.send("team@company.example", "a@example.org", "s", "b");
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	void unreachableServerThrows() throws Exception {
		// Binding port 0 and closing the socket at once yields a port that was free a moment ago
		// and now has no listener, so the connection attempt fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("mail.smtp.port", String.valueOf(socket.getLocalPort()));
		}
		assertThrows(MessagingException.class, () -> EmailSender.send("team@company.example", "a@example.org", "s", "b"));
	}

	@Test
	void managerSendsThroughSmtpByDefault() throws Exception {
		// No other mail setting is given, so this shows the manager's default path reaches the
		// SMTP server.
		EmailSenderManager.send("team@company.example", "ops@example.org", "Incident", "Heap is full");

		assertEquals("Heap is full", greenMail.getReceivedMessages()[0].getContent().toString());
	}
}
