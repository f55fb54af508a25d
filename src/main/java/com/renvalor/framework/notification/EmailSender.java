/*
 * Builds and sends one plain-text MimeMessage per call through javax.mail Transport, with a new
 * Session made from EmailConfig.smtpProperties each time. Login settings are read fresh on each
 * send, so a changed system property takes effect without a restart.
 */
package com.renvalor.framework.notification;

import java.util.Date;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends plain-text mail through SMTP (javax.mail), with the settings of EmailConfig.
 */
public class EmailSender {

	private final static Logger s_logger = LogManager.getLogger(EmailSender.class);

	/**
	 * The sender address of the program's own mails (-Dmail.from at class load).
	 */
	public static final String FROM = EmailConfig.from();

	/**
	 * Sends body to the comma-separated addresses in to.
	 * @throws MessagingException when an address is malformed or the SMTP server refuses or cannot be reached
	 */
	public static void send(String from, String to, String subject, String body) throws MessagingException {
		send(from, to, subject, body, null, null, null);
	}

	/**
	 * Sends body to to, with copies to cc and bcc and answers going to replyTo; each of these is a
	 * comma-separated list, and the last three may be null.
	 * @throws MessagingException when an address is malformed or the SMTP server refuses or cannot be reached
	 */
	public static void send(String from, String to, String subject, String body, String cc, String bcc, String replyTo) throws MessagingException {
		final String user = EmailConfig.user();
		final String password = EmailConfig.password();
		Authenticator authenticator = null;
		// An Authenticator is made only when both user and password are set, the same condition
		// under which smtpProperties turns mail.smtp.auth on.
		if (user != null && password != null) {
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		MimeMessage message = new MimeMessage(Session.getInstance(EmailConfig.smtpProperties(), authenticator));
		message.setFrom(new InternetAddress(from));
		// InternetAddress.parse splits the comma-separated list and throws AddressException, a
		// MessagingException, on a malformed address.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (bcc != null) {
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		if (replyTo != null) {
			message.setReplyTo(InternetAddress.parse(replyTo));
		}
		// Subject and body are encoded as UTF-8 so non-ASCII text survives.
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		message.setSentDate(new Date());
		// Connects, sends and closes; when this throws, the log line below is not written.
		Transport.send(message);
		s_logger.info("Email sent to " + to + ": " + subject);
	}

	/**
	 * @return the closing lines of a mail, signed by teamName
	 */
	public static String buildEmailSignature(String teamName) {
		// Adds a blank line, then Regards, then the team name on its own line.
		return "\n\nRegards,\n" + teamName;
	}
}
