/*
 * Records payment activity per user in the payment_trail table and reads it back. insert validates
 * every argument before touching the database, then stores the activity type as text with a
 * database-side timestamp. select rebuilds PaymentTrailData objects from that text through map.
 * Two delete methods remove either all rows, behind the DBDeleteUtil check, or one user's rows.
 * Database errors are logged and rethrown as IllegalStateException.
 */
package com.renvalor.common.dao;

import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.diamondgc.entity.PaymentTrailData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaymentTrailDAO {

	public static final Logger s_logger = LogManager
			.getLogger(PaymentTrailDAO.class);
	
	
	// INSERT
	
	private static String INSERT_PAYMENT_TRIAL_DATA_SQL = "INSERT INTO payment_trail (user_id, stripe_email, activity_type, product, plan_type, last_updated) VALUES (?, ?, ?, ?, ?, now())";
	
	public void insert(int userId, String stripeEmailId, ActivityType activityType, String product, String planType) {
		
		// Zero is rejected as well as negative ids. Failed checks throw before any connection is
		// opened.
		if (userId <= 0) {
			throw new IllegalStateException("User Id can not be less than 0");
		}
		if (!StringUtil.isValid(stripeEmailId)) {
			throw new IllegalStateException("Stripe Email Id isn't valid!");
		}
		if ( activityType == null) {
			throw new IllegalStateException("Activity Type isn't valid!");
		}
		if ( !StringUtil.isValid(product) ) {
			throw new IllegalStateException("Product isn't valid!");
		}
		if ( !StringUtil.isValid(planType)) {
			throw new IllegalStateException("Subscription Plan isn't valid!");
		}
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn
						.prepareStatement(INSERT_PAYMENT_TRIAL_DATA_SQL);) {

			statement.setInt(1, userId);
			statement.setString(2, stripeEmailId);
			// map converts this text back with ActivityType.valueOf. If the stored text is
			// something valueOf does not accept, reading that user's trail fails.
			statement.setString(3, activityType.toString());
			statement.setString(4, product);
			statement.setString(5, planType);
			// last_updated comes from the database's now(), not the JVM clock; map does not read
			// it back.
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("Failed to insert payment trial data. : " + userId
					+ ", " + stripeEmailId + ", " + activityType + ", because of: "
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the payment trial data");
		}
	}
	

	
	
	// SELECT
	
	private static String SELECT_PAYMENT_TRIAL_DATA_BY_EVENT_ID_SQL = "SELECT * from payment_trail WHERE user_id = ?";

	/**
	 * Returns every trail row for the user, or an empty list when there are none. Any mapping
	 * error, such as an unknown activity_type, becomes IllegalStateException.
	 */
	public List<PaymentTrailData> select(int userId) {

		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx
						.prepareStatement(SELECT_PAYMENT_TRIAL_DATA_BY_EVENT_ID_SQL);) {

			statement.setInt(1, userId);

			final ResultSet resultSet = statement.executeQuery();
			
			return map(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select records "
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException(
					"Sorry, couldn't retrieve payment trail data.");
		}
	}

	public static List<PaymentTrailData> map(final ResultSet resultSet)
			throws SQLException {

		List<PaymentTrailData> paymentTrailList = new ArrayList<>();

		while (resultSet.next()) {
			PaymentTrailData paymentTrail = new PaymentTrailData();

			paymentTrail.setUserId(resultSet.getInt("user_id"));
			paymentTrail.setStripeEmailId(resultSet.getString("stripe_email"));
			String activityType = resultSet.getString("activity_type");
			// Throws when activity_type holds a value the enum lacks. That aborts the whole list,
			// not just this row.
			paymentTrail.setActivityType(ActivityType.valueOf(activityType));
			paymentTrail.setProduct(resultSet.getString("product"));
			paymentTrail.setPlanType(resultSet.getString("plan_type"));
			paymentTrailList.add(paymentTrail);
		}

		return paymentTrailList;
	}
	
	
	
	// DELETE all
	
	private static String DELETE_PAYMENT_TRIAL_DATA_SQL = "DELETE FROM payment_trail";

	public void delete() {
		// Called before connecting; the call's return value is not used, so only an exception from
		// it prevents the unfiltered DELETE.
		DBDeleteUtil.canDelete();

		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx
						.prepareStatement(DELETE_PAYMENT_TRIAL_DATA_SQL);) {

			statement.execute();
		} catch (Exception e) {
			// The log line omits the exception details, unlike the other methods.
			s_logger.error("Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}
	
	
	
	// DELETE by user id
	
	private static String DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL = "DELETE FROM payment_trail WHERE user_id = ?";
	
	/**
	 * Unlike delete, this runs without the canDelete check. It removes only this user's rows and
	 * succeeds silently when there are none.
	 */
	public void deleteByUserId(int userId) {

		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx
						.prepareStatement(DELETE_PAYMENT_TRIAL_DATA_BY_USER_ID_SQL);) {

			statement.setInt(1, userId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete payment trial data");
			throw new IllegalStateException("Sorry, couldn't delete the payment trial data");
		}
	}
}
