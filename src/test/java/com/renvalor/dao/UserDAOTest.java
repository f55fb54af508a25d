/*
 * Exercises UserDAO's look-ups by id, cookie id, e-mail and a list of ids, and its profile update,
 * on users inserted through JDBC. Each user gets a random UUID as cookie id, and its e-mail is
 * derived from it, so rows of one run don't clash with others. newUser records every generated id,
 * and the after-each method deletes them all.
 */
package com.renvalor.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * UserDAO against the local database (schema.sql loaded).
 */
class UserDAOTest {

	/**
	 * Ids of the users made in the current test, in creation order; JUnit creates a new instance
	 * per test, so the list starts empty each time.
	 */
	private final List<Integer> userIds = new ArrayList<>();
	private final UserDAO dao = new UserDAO();

	/**
	 * Inserts a PREMIUM user with this REMEMBER_ME cookie id and returns its id.
	 */
	private static int insertUser(String cookieId) throws Exception {
		// RETURN_GENERATED_KEYS lets the new row's auto id be read back; user_type is stored as
		// the enum name.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(
						"INSERT INTO user (name, email, password, cookie_id, user_type) VALUES (?, ?, ?, ?, ?)",
						Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, "Test User");
			statement.setString(2, cookieId + "@acme.example");
			statement.setString(3, "cHdk");
			statement.setString(4, cookieId);
			statement.setString(5, UserType.PREMIUM.name());
			statement.executeUpdate();
			ResultSet keys = statement.getGeneratedKeys();
			keys.next();
			return keys.getInt(1);
		}
	}

	private static void deleteUser(int userId) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM user WHERE id = ?")) {
			statement.setInt(1, userId);
			statement.execute();
		}
	}

	/**
	 * Records the id before returning, so the row is deleted even if the test fails right after.
	 */
	private int newUser() throws Exception {
		int userId = insertUser(UUID.randomUUID().toString());
		userIds.add(userId);
		return userId;
	}

	@AfterEach
	void deleteUsers() throws Exception {
		for (int userId : userIds) {
			deleteUser(userId);
		}
	}

	@Test
	void selectsByCookieIdAndEmail() throws Exception {
		int userId = newUser();
		User user = dao.select(userId);

		// The cookie id and e-mail are taken from the row as read, then fed back as look-up keys.
		User byCookie = dao.selectByCookieId(user.getCookieId());
		assertEquals(userId, byCookie.getUserId());
		assertEquals(UserType.PREMIUM, byCookie.getUserType());
		// Only user_type was written, so the FT user type stays null.
		assertNull(byCookie.getFtUserType());
		assertEquals(userId, dao.selectByEmail(user.getEmail()).getUserId());
		assertNull(dao.selectByCookieId("unknown-" + user.getCookieId()));
	}

	@Test
	void selectsUsersInTheOrderOfTheIdsAndSkipsUnknownIds() throws Exception {
		int first = newUser();
		int second = newUser();

		// -1 matches no row; the result must follow the array's order, second before first, and
		// leave the unknown id out instead of adding a null.
		List<User> users = dao.select(new Integer[] { second, -1, first });

		assertEquals(List.of(second, first), users.stream().map(User::getUserId).toList());
	}

	@Test
	void updatesTheProfileOfAnExistingUserOnly() throws Exception {
		int userId = newUser();

		assertEquals(1, dao.updateYCMyProfile("New Name", "new-" + userId + "@acme.example", "bmV3", userId));
		User user = dao.select(userId);
		assertEquals("New Name", user.getName());
		assertEquals("new-" + userId + "@acme.example", user.getEmail());
		assertEquals("bmV3", user.getPassword());
		// Updating id -1 changes no row and returns 0.
		assertEquals(0, dao.updateYCMyProfile("Name", "x@acme.example", "bmV3", -1));
	}
}
