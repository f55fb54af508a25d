/*
 * Reads mail settings from JVM system properties each time a method is called, treating blank
 * values as unset, and builds the javax.mail Properties used by EmailSender. Every lookup goes
 * through setting, which falls back to the default instead of throwing.
 */
package com.renvalor.framework.notification;

import com.renvalor.framework.entity.EmailSenderType;

import java.util.Properties;

/**
 * Mail settings, read from system properties on every call:
 * -Dsupport.email (address users are told to write to, default team@company.example),
 * -Dmail.from (sender, default the support address), -Dmail.sender (AWS, SMTP or CMD_LINE, default SMTP),
 * every javax.mail -Dmail.smtp.* setting (host default localhost, port default 25), and
 * -Dmail.smtp.user with -Dmail.smtp.password for an SMTP login.
 */
public class EmailConfig {

	public static final String DEFAULT_SUPPORT_EMAIL = "team@company.example";

	public static final String PASSWORD = "mail.smtp.password";

	/**
	 * @return the support address. Never throws: static initialisers call it.
	 */
	public static String supportEmail() {
		return setting("support.email", DEFAULT_SUPPORT_EMAIL);
	}

	/**
	 * @return the sender address of the program's own mails. Never throws.
	 */
	public static String from() {
		// The sender falls back to the support address when mail.from is unset.
		return setting("mail.from", supportEmail());
	}

	/**
	 * @return the transport to use; SMTP when unset or unknown.
	 */
	public static EmailSenderType senderType() {
		try {
			// The value is trimmed and upper-cased, so " aws " picks AWS; a name that matches no
			// constant makes valueOf throw and ends as SMTP.
			return EmailSenderType.valueOf(setting("mail.sender", EmailSenderType.SMTP.name()).trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return EmailSenderType.SMTP;
		}
	}

	/**
	 * @return the javax.mail session settings: every mail.* system property but the password, with
	 *         host, port and time-out defaults, and mail.smtp.auth on when a user and password are set
	 */
	public static Properties smtpProperties() {
		Properties properties = new Properties();
		// Defaults go in first so any mail.* system property replaces them; for example
		// -Dmail.smtp.port=587 overrides 25. The time-outs are in ms: 10 s to connect and 30 s to
		// read.
		properties.setProperty("mail.smtp.host", "localhost");
		properties.setProperty("mail.smtp.port", "25");
		properties.setProperty("mail.smtp.connectiontimeout", "10000");
		properties.setProperty("mail.smtp.timeout", "30000");
		for (String name : System.getProperties().stringPropertyNames()) {
			// The password is left out of the session properties; it reaches javax.mail only
			// through EmailSender's Authenticator.
			if (name.startsWith("mail.") && !name.equals(PASSWORD)) {
				properties.setProperty(name, System.getProperty(name));
			}
		}
		if (user() != null && password() != null) {
			properties.setProperty("mail.smtp.auth", "true");
		}
		return properties;
	}

	static String user() {
		return setting("mail.smtp.user", null);
	}

	static String password() {
		return setting(PASSWORD, null);
	}

	private static String setting(String name, String defaultValue) {
		try {
			String value = System.getProperty(name);
			return value == null || value.isBlank() ? defaultValue : value;
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
