/*
 * Writes and queries the stripe_subscription_status_trail table, where each row logs a user's move
 * from one user type to another for a product. insert validates its arguments, then stores a row
 * stamped by the database's now(). select lists a user's rows through mapAll, and
 * selectUserSubscriptionDate finds the day of the latest change into a given type within the
 * current month. delete clears the table after DBDeleteUtil.canDelete, and each method opens its
 * own connection and turns any database failure into a logged IllegalStateException.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.StripeSubscriptionStatusTrailData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StripeSubscriptionStatusTrailDAO {
    public static final Logger s_logger = LogManager.getLogger(StripeSubscriptionStatusTrailDAO.class);
    private static String INSERT_SUBSCRIPTION_STATUS_TRAIL_DATA_SQL = "INSERT INTO stripe_subscription_status_trail "+
            "(user_id, product, prev_user_type, curr_user_type, last_updated) " +
            "VALUES (?, ?, ?, ?, now())";

    public void insert(int userId, String product, String prevUserType, String currUserType) {
        // userId must be at least 1; product is not checked, so it is written exactly as given.
        if (userId <= 0) {
            throw new IllegalStateException("User Id can not be less than 0");
        }
        if(!StringUtil.isValid(prevUserType)) {
            throw new IllegalStateException("Previous plan isn't valid!");
        }
        if(!StringUtil.isValid(currUserType)) {
            throw new IllegalStateException("Current plan isn't valid!");
        }
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_SUBSCRIPTION_STATUS_TRAIL_DATA_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2, product);
            statement.setString(3, prevUserType);
            statement.setString(4, currUserType);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert data in stripe_subscription_status_trail : " + userId + ", " + product + ", " + prevUserType + ", " + currUserType + ", because of: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the stripe_subscription_status_trail data");
        }
    }

    private static String SELECT_STRIPE_SUBSCRIPTION_STATUS_TRIAL_DATA = "SELECT * from stripe_subscription_status_trail WHERE user_id = ?";
    public List<StripeSubscriptionStatusTrailData> select(int userId){
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(SELECT_STRIPE_SUBSCRIPTION_STATUS_TRIAL_DATA)){
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            // mapAll builds the list, so a user with no rows gets an empty list rather than null.
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve payment trail data.");
        }
    }

    /**
     * Matches rows for this user and product whose curr_user_type equals the given type and whose
     * last_updated falls in the database's current calendar month and year, sorts newest first and
     * keeps one row; DATE() drops the time part. For example, with two matching changes earlier
     * this month and one last month, the day of the later of this month's two is returned.
     */
    private static String SELECT_USER_SUBSCRIPTION_DATE = "SELECT DATE(last_updated) AS recent_date FROM stripe_subscription_status_trail WHERE curr_user_type=? AND user_id = ? AND MONTH(last_updated) = MONTH(CURRENT_DATE()) AND YEAR(last_updated) = YEAR(CURRENT_DATE()) AND product = ? ORDER BY last_updated DESC LIMIT 1";
    public Date selectUserSubscriptionDate(String userType, int userId, String app){
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(SELECT_USER_SUBSCRIPTION_DATE)){
            // Parameter indexes follow the placeholder order in the SQL (type, then user, then
            // product), which differs from the method's argument order.
            statement.setString(1, userType );
            statement.setInt(2, userId );
            statement.setString(3, app);
            ResultSet resultSet = statement.executeQuery();
            // When no qualifying change happened this month, the method returns null instead of
            // throwing.
            if(!resultSet.next()) {
               return null;
            }
            // getDate returns a java.sql.Date, a subclass of java.util.Date, so it fits the
            // declared return type.
            return resultSet.getDate("recent_date");
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve payment trail data.");
        }
    }

    /**
     * Builds one entity per row holding the user id, both user types and the product; last_updated
     * is not read, and an empty result gives an empty list.
     */
    public static List<StripeSubscriptionStatusTrailData> mapAll(ResultSet resultSet) throws SQLException {
        List<StripeSubscriptionStatusTrailData> list = new ArrayList<>();
        while (resultSet.next()){
            StripeSubscriptionStatusTrailData data = new StripeSubscriptionStatusTrailData() ;
            data.setUserId(resultSet.getInt("user_id"));
            data.setPrevUserType(resultSet.getString("prev_user_type"));
            data.setCurrUserType(resultSet.getString("curr_user_type"));
            data.setProduct(resultSet.getString("product"));
            list.add(data);
        }
        return list;
    }

    private static String DELETE_STRIPE_SUBSCRIPTION_STATUS_TRIAL_DATA_SQL = "DELETE FROM stripe_subscription_status_trail";
    public void delete() {
        // The guard runs before the try, so anything it throws propagates as is and no connection
        // is opened.
        DBDeleteUtil.canDelete();
        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_STRIPE_SUBSCRIPTION_STATUS_TRIAL_DATA_SQL)){
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete stripe_subscription_status_trial data");
            throw new IllegalStateException("Sorry, couldn't delete the stripe_subscription_status_trial data");
        }
    }
}
