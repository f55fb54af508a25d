/*
 * Maps rows of the user table to User objects over JDBC. Lookups by id, cookie id or email share
 * selectOne. The multi-id lookup builds its IN list with one placeholder per id. The insert and
 * the cookie update share update, which binds its values in order, and every row read goes through
 * map. Each call opens and closes its own connection from JDBCConnector, and each failure is
 * logged and rethrown as an IllegalStateException with a fixed message.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and updates the users in the user table.
 */
public class UserDAO {

	private final static Logger s_logger = LogManager.getLogger(UserDAO.class);

	private static final String SELECT_BY_ID_SQL = "SELECT * FROM user WHERE id = ?";
	private static final String SELECT_BY_COOKIE_ID_SQL = "SELECT * FROM user WHERE cookie_id = ?";
	private static final String SELECT_BY_EMAIL_SQL = "SELECT * FROM user WHERE email = ?";
	/**
	 * This statement is left open: select(Integer[]) appends the placeholders and the closing
	 * parenthesis.
	 */
	private static final String SELECT_BY_IDS_SQL = "SELECT * FROM user WHERE id IN (";
	/**
	 * All three columns are set at once, so a caller that changes only the name must pass the
	 * current email and password.
	 */
	private static final String UPDATE_PROFILE_SQL = "UPDATE user SET name = ?, email = ?, password = ? WHERE id = ?";
	/**
	 * Only these three columns are set; the rest of the new row is left to the table.
	 */
	private static final String INSERT_SQL = "INSERT INTO user (name, email, cookie_id) VALUES (?, ?, ?)";
	private static final String UPDATE_COOKIE_ID_SQL = "UPDATE user SET cookie_id = ? WHERE id = ?";

	/**
	 * Returns the user with this id, or null.
	 */
	public User select(int userId) {
		return selectOne(SELECT_BY_ID_SQL, userId);
	}

	/**
	 * Returns the user whose REMEMBER_ME cookie id this is, or null.
	 */
	public User selectByCookieId(String cookieId) {
		return selectOne(SELECT_BY_COOKIE_ID_SQL, cookieId);
	}

	/**
	 * Returns the user with this email, or null.
	 */
	public User selectByEmail(String email) {
		return selectOne(SELECT_BY_EMAIL_SQL, email);
	}

	/**
	 * Returns the users with these ids, in the order of the ids; ids without a user are left out.
	 */
	public List<User> select(Integer[] userIds) {
		// A null or empty array returns an empty list without running a query, since "IN ()" is
		// not valid SQL.
		if (userIds == null || userIds.length == 0) {
			return new ArrayList<>();
		}
		// For example, three ids give "SELECT * FROM user WHERE id IN (?, ?, ?)". The ids are
		// always bound as parameters and never pasted into the SQL.
		String sql = SELECT_BY_IDS_SQL + String.join(", ", Collections.nCopies(userIds.length, "?")) + ")";
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < userIds.length; i++) {
				// A null element fails when it is unboxed, and the whole call then ends in the
				// IllegalStateException below.
				statement.setInt(i + 1, userIds[i]);
			}
			ResultSet resultSet = statement.executeQuery();
			// Rows come back in database order, so they are keyed by id here and then read back in
			// the order of userIds.
			Map<Integer, User> usersById = new HashMap<>();
			while (resultSet.next()) {
				User user = map(resultSet);
				usersById.put(user.getUserId(), user);
			}
			List<User> users = new ArrayList<>();
			// Duplicate ids repeat the same User object, so {7, 7} gives that user twice; ids with
			// no row are skipped.
			for (Integer userId : userIds) {
				if (usersById.containsKey(userId)) {
					users.add(usersById.get(userId));
				}
			}
			return users;
		} catch (Exception e) {
			s_logger.error("Failed to select users: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve users");
		}
	}

	/**
	 * Sets the user's name, email and password (base64 of md5 hex); returns the number of rows
	 * changed (0 when no user has this id).
	 */
	public int updateYCMyProfile(String name, String email, String password, int userId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_PROFILE_SQL)) {
			statement.setString(1, name);
			statement.setString(2, email);
			statement.setString(3, password);
			statement.setInt(4, userId);
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update the profile of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the user");
		}
	}

	/**
	 * Adds a user with this name, email and REMEMBER_ME cookie id, as a sign-up does.
	 */
	public void insert(String name, String email, String cookieId) {
		update(INSERT_SQL, name, email, cookieId);
	}

	/**
	 * Sets the REMEMBER_ME cookie id of the user with this id.
	 */
	public void updateCookieId(int userId, String cookieId) {
		// The arguments follow the placeholders of the SQL: the cookie id comes first and the user
		// id last.
		update(UPDATE_COOKIE_ID_SQL, cookieId, userId);
	}

	private void update(String sql, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			// Each value is bound by its Java type in the order given, so the values must match
			// the order of the placeholders in sql.
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to store a user: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't store the user");
		}
	}

	private User selectOne(String sql, Object value) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			statement.setObject(1, value);
			ResultSet resultSet = statement.executeQuery();
			// Only the first row is mapped; any further rows, for example two users sharing an
			// email, are ignored.
			return resultSet.next() ? map(resultSet) : null;
		} catch (Exception e) {
			s_logger.error("Failed to select a user: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the user");
		}
	}

	/**
	 * Every column read here must exist in the result of SELECT *, or the getter throws and the
	 * calling method reports the failure.
	 */
	private static User map(ResultSet resultSet) throws Exception {
		User user = new User();
		user.setUserId(resultSet.getInt("id"));
		user.setName(resultSet.getString("name"));
		user.setEmail(resultSet.getString("email"));
		user.setPassword(resultSet.getString("password"));
		user.setCookieId(resultSet.getString("cookie_id"));
		// The type columns hold UserType constant names. A NULL column stays null, while an
		// unknown name makes valueOf throw and fails the whole lookup.
		user.setUserType(userType(resultSet.getString("user_type")));
		user.setFtUserType(userType(resultSet.getString("ft_user_type")));
		user.setHhUserType(userType(resultSet.getString("hh_user_type")));
		// getTimestamp returns null for a NULL column, so a user with no subscription gets null
		// start dates.
		user.setGcSubscriptionStartDate(resultSet.getTimestamp("gc_subscription_start_date"));
		user.setFtSubscriptionStartDate(resultSet.getTimestamp("ft_subscription_start_date"));
		return user;
	}

	private static UserType userType(String name) {
		return name == null ? null : UserType.valueOf(name);
	}
}
