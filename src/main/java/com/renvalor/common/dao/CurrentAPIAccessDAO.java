/*
 * Stores one API usage counter per user in the current_api_usage table. Each method opens its own
 * connection through JDBCConnector and closes it via try-with-resources, so calls share no state.
 * Any failure is logged with ExceptionUtil details and rethrown as IllegalStateException with a
 * short message. A row must be created with insert first: incrementUsageCount and updateUsageCount
 * only UPDATE by user_id. When no row exists they change nothing and raise no error.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.CurrentAPIAccessData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CurrentAPIAccessDAO {

	public static final Logger s_logger = LogManager
			.getLogger(CurrentAPIAccessDAO.class);

	//currentAPICountData INSERT
	
	private static String INSERT_CURRENT_API_ACCESS_SQL = "INSERT INTO current_api_usage (user_id, current_count) VALUES (?, ?)";
	
	/**
	 * Adds a new counter row. If a row for the user already exists, whether a second one is added
	 * depends on the table's constraints; select reads only the first match.
	 */
	public void insert(int userId, int currentCount) {
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn
						.prepareStatement(INSERT_CURRENT_API_ACCESS_SQL);) {

			statement.setInt(1, userId);
			// The int count is widened to long here, so the column receives the same number.
			statement.setLong(2, currentCount);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("Failed to insert current_api_usage. : " + userId
					+ ", current_count:" + currentCount + ", because of: "
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException(
					"Sorry, couldn't insert the current_api_usage");
		}
	}
	
	
	// currentAPICountData SELECT

	private static String SELECT_CURRENT_API_ACCESS_SQL = "SELECT * FROM current_api_usage WHERE user_id = ?";
	
	/**
	 * Returns the usage row for the user, or null when none exists. A SQL failure surfaces as
	 * IllegalStateException rather than null.
	 */
	public CurrentAPIAccessData select(int userId) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn
						.prepareStatement(SELECT_CURRENT_API_ACCESS_SQL);) {
			statement.setInt(1, userId);
			
			final ResultSet resultSet = statement.executeQuery();
			if(resultSet==null){
				return null;
			}
			
			return map(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select records"
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve current api usage");
		}
	}
	

	/**
	 * Advances the cursor only once, so with duplicate user_id rows only the first is mapped.
	 * Returns null on an empty result.
	 */
	public static CurrentAPIAccessData map(ResultSet resultSet) throws Exception {
		CurrentAPIAccessData accessData = null;
		if (resultSet.next()) {
			accessData = new CurrentAPIAccessData();
			accessData.setUserId(resultSet.getInt("user_id"));
			accessData.setCurrentCount(resultSet.getInt("current_count"));
		}
		return accessData;
	}
	
	
	
	
	// currentAPICountData incrementUsageCount
	
	private static String UPDATE_INCREMENT_CURRENT_API_ACCESS_SQL = "UPDATE current_api_usage SET current_count = current_count + 1  WHERE user_id = ?";

	/**
	 * The increment runs in SQL, so two concurrent calls each add one. A read-then-write in Java
	 * could lose one of them; for example, 5 becomes 7, not 6.
	 */
	public void incrementUsageCount(int userId) {
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn
						.prepareStatement(UPDATE_INCREMENT_CURRENT_API_ACCESS_SQL);) {

			statement.setInt(1, userId);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("Failed to increment current_api_usage. userId: " + userId 
					+ ", Exception: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException(
					"Sorry, couldn't increment current_api_usage");
		}
	}
	
	
	
	
	// currentAPICountData UPDATE 
	
	private static String UPDATE_CURRENT_API_ACCESS_SQL = "UPDATE current_api_usage SET current_count = ?  WHERE user_id = ?";

	/**
	 * Overwrites the counter with an absolute value, for example resetting it to 0. It has no
	 * effect if the user has no row.
	 */
	public void updateUsageCount(int userId, int currentCount) {
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn
						.prepareStatement(UPDATE_CURRENT_API_ACCESS_SQL);) {

			// The count is bound first because its placeholder comes before user_id in the SQL.
			statement.setInt(1, currentCount);
			statement.setInt(2, userId);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("Failed to update current_api_usage. userId: " + userId 
					+ ", current_count:" + currentCount + ", Exception: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException(
					"Sorry, couldn't update current_api_usage");
		}
	}
	
	// delete
	private static String DELETE_ALL_CURRENT_API_ACCESS_SQL = "DELETE FROM current_api_usage";

	public void delete() {
		// The return value is ignored, so this check can only stop the delete by throwing. The
		// statement then removes every row in the table.
		DBDeleteUtil.canDelete();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn
						.prepareStatement(DELETE_ALL_CURRENT_API_ACCESS_SQL);) {

			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: "
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete current_api_usage");
		}
	}
	
}
