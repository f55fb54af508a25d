/*
 * Picks the mail transport from EmailConfig on each send. CMD_LINE pipes the mail to the local
 * mail command; every other type, AWS included, goes through EmailSender's SMTP path.
 */
package com.renvalor.framework.notification;

import com.renvalor.framework.entity.EmailSenderType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a mail through the transport EmailConfig.senderType() names: SMTP through EmailSender;
 * AWS through SES's SMTP interface, i.e. EmailSender with -Dmail.smtp.host set to the SES SMTP
 * endpoint and the SES SMTP credentials; CMD_LINE through the local mail command.
 */
public class EmailSenderManager {

	private final static Logger s_logger = LogManager.getLogger(EmailSenderManager.class);

	public static final String MAIL_COMMAND = "/usr/bin/mail";

	public static final long MAIL_COMMAND_TIMEOUT_SECONDS = 60;

	/**
	 * @throws Exception when the transport fails to take the mail
	 */
	public static void send(String from, String to, String subject, String content) throws Exception {
		EmailSenderType type = EmailConfig.senderType();
		if (type == EmailSenderType.CMD_LINE) {
			// The from address is not passed to the command.
			sendByCommand(to, subject, content);
		} else {
			EmailSender.send(from, to, subject, content);
		}
	}

	private static void sendByCommand(String to, String subject, String content) throws IOException, InterruptedException {
		// Arguments are passed separately, so neither the subject nor the address can add options.
		Process process = new ProcessBuilder(MAIL_COMMAND, "-s", subject, to).redirectErrorStream(true).start();
		// Closing the stream ends the command's input, which it needs before it sends the mail and
		// exits.
		try (OutputStream out = process.getOutputStream()) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		// Waits up to 60 s, then kills the process so a hung command cannot block the caller.
		if (!process.waitFor(MAIL_COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IOException(MAIL_COMMAND + " did not finish in " + MAIL_COMMAND_TIMEOUT_SECONDS + " s");
		}
		// redirectErrorStream merged the command's error output into this stream, so the message
		// below shows both.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.exitValue() != 0) {
			throw new IOException(MAIL_COMMAND + " exited with " + process.exitValue() + ": " + output);
		}
		s_logger.info("Email handed to " + MAIL_COMMAND + " for " + to + ": " + subject);
	}
}
