/*
 * Starts an in-process GreenMail SMTP server, points the mail system properties at it, and inserts
 * two users plus trials started three days ago. It then runs TrialRemainderRobot.doJob and checks
 * each received message by recipient and subject. After each test the properties and the inserted
 * rows are removed.
 */
package com.renvalor.license.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.renvalor.framework.connector.JDBCConnector;

/**
 * The daily robot mails each trial user of the reminder days, once for each trial, with the product of that trial.
 */
class TrialRemainderRobotTest {

	/**
	 * A dynamic port keeps the server from clashing with other listeners; the chosen port is read
	 * back when the properties are set.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	/**
	 * Filled during the test so cleanup deletes exactly these rows; both stay 0 until the users
	 * are inserted.
	 */
	private int[] userIds = new int[2];

	@AfterEach
	void cleanUp() throws Exception {
		// Cleared so later tests don't send mail toward this server.
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		try (Connection connection = JDBCConnector.getConnection(); Statement statement = connection.createStatement()) {
			// user_id 0 covers the trial whose user does not exist.
			statement.executeUpdate("DELETE FROM trial WHERE user_id IN (0," + userIds[0] + "," + userIds[1] + ")");
			statement.executeUpdate("DELETE FROM user WHERE id IN (" + userIds[0] + "," + userIds[1] + ")");
		}
	}

	@Test
	void remindsTrialUsersWithTheirOwnProduct() throws Exception {
		System.setProperty("mail.smtp.host", "127.0.0.1");
		// Read from the extension at run time, since the port is chosen only when the server
		// starts.
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		try (Connection connection = JDBCConnector.getConnection()) {
			userIds[0] = insertUser(connection, "first@trial.example");
			userIds[1] = insertUser(connection, "second@trial.example");
			// A trial whose user is gone comes first: the users found no longer line up with the trial rows.
			insertTrial(connection, 0, "HH");
			insertTrial(connection, userIds[1], "FT");
			insertTrial(connection, userIds[0], "GC");
			// A user with two trials that day is mailed once for each.
			insertTrial(connection, userIds[0], "HH");
		}

		TrialRemainderRobot.doJob();

		// Each message becomes "recipient:subject", so one contains check covers both.
		List<String> subjects = Arrays.stream(greenMail.getReceivedMessages()).map(TrialRemainderRobotTest::toAndSubject).collect(Collectors.toList());
		// The subject is the trial's product followed by " trial 3rd day"; the first user's GC and
		// HH trials each give a separate mail.
		assertEquals(true, subjects.contains("first@trial.example:GC trial 3rd day"), subjects.toString());
		assertEquals(true, subjects.contains("second@trial.example:FT trial 3rd day"), subjects.toString());
		assertEquals(true, subjects.contains("first@trial.example:HH trial 3rd day"), subjects.toString());
	}

	private static String toAndSubject(MimeMessage message) {
		try {
			// Only the first TO recipient is used, and the checked exception is wrapped so the
			// method fits a stream map.
			return message.getRecipients(RecipientType.TO)[0] + ":" + message.getSubject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int insertUser(Connection connection, String email) throws Exception {
		// RETURN_GENERATED_KEYS lets the new user's id be read back.
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO user (name, email) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, "Trial");
			statement.setString(2, email);
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				// Exactly one row was inserted, so one next() reaches its key.
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	private static void insertTrial(Connection connection, int userId, String product) throws Exception {
		// NOW() minus 3 days falls on the day the robot sends reminders for.
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO trial (user_id, product, start_date) VALUES (?, ?, NOW() - INTERVAL 3 DAY)")) {
			statement.setInt(1, userId);
			statement.setString(2, product);
			statement.executeUpdate();
		}
	}
}
