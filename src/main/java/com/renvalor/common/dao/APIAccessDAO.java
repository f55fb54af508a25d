/*
 * Reads and writes api_access rows over JDBC. insert binds the five columns of a new key. The two
 * lookups share selectOne, which binds one value, maps the row with the lowest id into an
 * APIAccessData and returns null when nothing matches. Each call opens and closes its own
 * connection through JDBCConnector, so no state is kept between calls. Any failure is logged and
 * rethrown as an IllegalStateException with a fixed message, so callers never see the SQL
 * exception itself.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.APIAccessData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes the users' API keys and quotas in api_access.
 */
public class APIAccessDAO {

	private final static Logger s_logger = LogManager.getLogger(APIAccessDAO.class);

	/**
	 * The column order here fixes the parameter indexes 1 to 5 used in insert; the id column is
	 * not set by this statement.
	 */
	private static final String INSERT_API_ACCESS_SQL = "INSERT INTO api_access (user_id, api_key, max_count, time_period, ip_address) VALUES (?, ?, ?, ?, ?)";

	/**
	 * Stores an API key for the user with a quota of maxCount calls per timePeriod days.
	 */
	public void insert(int userId, String apiKey, int maxCount, int timePeriod, String ipAddress) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_API_ACCESS_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, apiKey);
			statement.setInt(3, maxCount);
			statement.setInt(4, timePeriod);
			statement.setString(5, ipAddress);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert api_access for user " + userId + ": " + ExceptionUtil.getDetails(e));
			// The cause is only logged, not chained, so the caller receives the fixed message
			// alone.
			throw new IllegalStateException("Sorry, couldn't insert the api access");
		}
	}

	/**
	 * ORDER BY id LIMIT 1 makes the answer fixed when a user has several rows: the row with the
	 * lowest id wins.
	 */
	private static final String SELECT_API_ACCESS_BY_USER_ID_SQL = "SELECT * FROM api_access WHERE user_id = ? ORDER BY id LIMIT 1";

	/**
	 * Returns the user's first API key row, or null when the user has none.
	 */
	public APIAccessData selectAPIAccessByUserId(int userId) {
		return selectOne(SELECT_API_ACCESS_BY_USER_ID_SQL, userId);
	}

	private static final String SELECT_API_ACCESS_BY_API_KEY_SQL = "SELECT * FROM api_access WHERE api_key = ? ORDER BY id LIMIT 1";

	/**
	 * Returns the row of this API key, or null when no user has it.
	 */
	public APIAccessData selectAPIAccessByAPIKey(String apiKey) {
		return selectOne(SELECT_API_ACCESS_BY_API_KEY_SQL, apiKey);
	}

	private APIAccessData selectOne(String sql, Object value) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(sql)) {
			// setObject lets one helper serve both the int user id and the String key, because the
			// driver binds each value by its Java type.
			statement.setObject(1, value);
			ResultSet resultSet = statement.executeQuery();
			// No matching row gives null, and both public lookups pass that on to mean the user or
			// key has no access row.
			if (!resultSet.next()) {
				return null;
			}
			// The id column is not copied, so only the five stored fields reach the caller.
			APIAccessData data = new APIAccessData();
			data.setUserId(resultSet.getInt("user_id"));
			data.setApiKey(resultSet.getString("api_key"));
			data.setMaxCount(resultSet.getInt("max_count"));
			data.setTimePeriod(resultSet.getInt("time_period"));
			data.setIpAddress(resultSet.getString("ip_address"));
			return data;
		} catch (Exception e) {
			s_logger.error("Failed to select api_access: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve the api access");
		}
	}
}
