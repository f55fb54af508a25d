/*
 * Creates real user rows through JDBC, signs one in by putting it in the session, posts name,
 * email and password to YCMyProfileServlet, and reads the rows back through UserDAO. The JSON
 * answer carries a status flag and a message. The ids of created users are kept so that each test
 * deletes its own rows afterwards.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.CodecUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The signed-in user edits name, email and password on the profile page.
 */
class YCMyProfileServletTest {

	/**
	 * Holds the ids of users inserted by the current test, deleted after it; JUnit makes a new
	 * instance per test, so the list starts empty each time.
	 */
	private final List<Integer> userIds = new ArrayList<>();

	private User newUser(String email) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("INSERT INTO user (name, email, password) VALUES (?, ?, ?)",
						Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, "Old Name");
			statement.setString(2, email);
			statement.setString(3, "c3RvcmVk");
			statement.executeUpdate();
			// The generated key is the new user's id, used both for cleanup and to load the User
			// that the servlet expects in the session.
			ResultSet keys = statement.getGeneratedKeys();
			keys.next();
			userIds.add(keys.getInt(1));
			return new UserDAO().select(keys.getInt(1));
		}
	}

	@AfterEach
	void deleteUsers() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM user WHERE id = ?")) {
			for (int userId : userIds) {
				statement.setInt(1, userId);
				statement.execute();
			}
		}
	}

	/**
	 * Sets the three fields on the same request each time, so a later call overwrites the earlier
	 * values while the session stays signed in.
	 */
	private static JSONObject update(MockHttpServletRequest request, String name, String email, String password) throws Exception {
		request.setParameter("name", name);
		request.setParameter("emailId", email);
		request.setParameter("password", password);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCMyProfileServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void profileUpdateStoresTheHashedPasswordAndRefreshesTheSession() throws Exception {
		User user = newUser(UUID.randomUUID() + "@acme.example");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-my-profile");
		// The servlet reads the signed-in user from the session attribute named user.
		request.getSession().setAttribute("user", user);
		String email = UUID.randomUUID() + "@acme.example";

		JSONObject answer = update(request, "New Name", email, "s3cret!");

		assertTrue(answer.getBoolean("status"), answer.toString());
		User stored = new UserDAO().select(user.getUserId());
		assertEquals("New Name", stored.getName());
		assertEquals(email, stored.getEmail());
		// A new plain password is stored as the Base64 of its MD5 hex, not as given.
		assertEquals(CodecUtil.base64Encode(CodecUtil.md5Hex("s3cret!")), stored.getPassword());
		// The session copy is replaced too, so later requests see the new email.
		assertEquals(email, ((User) request.getSession().getAttribute("user")).getEmail());

		// the stored (hashed) password sent back unchanged stays as it is
		assertTrue(update(request, "New Name", email, stored.getPassword()).getBoolean("status"));
		assertEquals(stored.getPassword(), new UserDAO().select(user.getUserId()).getPassword());
	}

	@Test
	void invalidOrTakenEmailIsRefused() throws Exception {
		User user = newUser(UUID.randomUUID() + "@acme.example");
		User other = newUser(UUID.randomUUID() + "@acme.example");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-my-profile");
		request.getSession().setAttribute("user", user);

		// a mail provider's address is refused with the reason
		JSONObject answer = update(request, "New Name", "someone@gmail.com", "pw");
		assertFalse(answer.getBoolean("status"));
		assertEquals("Please enter your corporate email address", answer.getString("message"));

		// An address already used by another user is refused with the servlet's shared message.
		answer = update(request, "New Name", other.getEmail(), "pw");
		assertEquals(YCMyProfileServlet.EXISTING_EMAIL_ERROR_MSG, answer.getString("message"));

		answer = update(request, "", "", "pw");
		// Empty fields are reported together, joined by a comma and a space.
		assertEquals("Please enter name, Please enter email address", answer.getString("message"));
		// A refused update leaves the stored name unchanged.
		assertEquals("Old Name", new UserDAO().select(user.getUserId()).getName());
	}
}
