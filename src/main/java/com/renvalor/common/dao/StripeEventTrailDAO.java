/*
 * Stores and reads rows of the stripe_events_trail table through JDBC, and each call opens its own
 * connection from JDBCConnector. insert checks every argument first, then writes one row whose
 * last_updated the database fills in with now(). The two selects run a parameterized query and
 * pass the result set to map (first row or null) or mapAll (every row as a list). delete empties
 * the whole table after calling DBDeleteUtil.canDelete. Each database failure is logged with its
 * details and rethrown as an IllegalStateException with a fixed message, so callers see one
 * exception type.
 */
package com.renvalor.common.dao;

import com.renvalor.diamondgc.entity.StripeEventTrailData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StripeEventTrailDAO {
    public static final Logger s_logger = LogManager.getLogger(StripeEventTrailDAO.class);

    /**
     * The five placeholders bind in the same order as the setters in insert, and last_updated
     * comes from the database clock rather than from the caller.
     */
    private static String INSERT_STRIPE_EVENT_TRIAL_DATA_SQL = "INSERT INTO stripe_events_trail " +
                                                               "(user_id, stripe_event_id, stripe_event_type, product, plan_type, last_updated) " +
                                                               "VALUES (?, ?, ?, ?, ?, now())";
    public void insert(int userId, String eventId, String eventType, String product, String subscriptionType) {

        // Validation runs before any connection is opened, so bad input fails at once with an
        // IllegalStateException; a userId of zero passes this check because only negative ids are
        // rejected, and StringUtil.isValid decides which strings are acceptable.
        if (userId < 0)
            throw new IllegalStateException("User Id isn't valid!");
        if (!StringUtil.isValid(eventId))
            throw new IllegalStateException("Stripe Event Id isn't valid!");
        if (!StringUtil.isValid(eventType))
            throw new IllegalStateException("Stripe Event Type isn't valid!");
        if (!StringUtil.isValid(product))
            throw new IllegalStateException("Product Name isn't valid!");
        if (!StringUtil.isValid(subscriptionType))
            throw new IllegalStateException("Subcription Plan Type isn't valid!");

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_STRIPE_EVENT_TRIAL_DATA_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2, eventId);
            statement.setString(3, eventType);
            statement.setString(4, product);
            statement.setString(5, subscriptionType);
            statement.execute();
        } catch (Exception e) {
            // The cause goes only to the log; the thrown exception carries a fixed message, so
            // callers cannot tell a connection failure from a rejected row.
            s_logger.error("Failed to insert Stripe Event Trial data. : " + userId + ", " + eventId + ", " + eventType + ", because of: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the Stripe Event Trial data");
        }
    }

    private static String SELECT_STRIPE_EVENT_TRIAL_DATA_BY_EVENT_ID_SQL = "SELECT * from stripe_events_trail WHERE stripe_event_id = ?";
    public StripeEventTrailData selectByEventId(String eventId){
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_STRIPE_EVENT_TRIAL_DATA_BY_EVENT_ID_SQL)){
            statement.setString(1, eventId);
            ResultSet resultSet = statement.executeQuery();
            // map reads at most one row, so if several rows share this event id only the first one
            // the driver returns is used, and no match yields null.
            return map(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve stripe event trail data.");
        }
    }

    private static String SELECT_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL = "SELECT * from stripe_events_trail WHERE user_id = ?";
    public List<StripeEventTrailData> selectByUserId(int userId){
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_STRIPE_EVENT_TRIAL_DATA_BY_USER_ID_SQL)){
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve stripe event trail data.");
        }
    }

    /**
     * Advances the cursor once: returns null for an empty result, otherwise an entity filled from
     * the current row's event id, event type, product and plan type.
     */
    protected static StripeEventTrailData map(ResultSet resultSet) throws Exception {
        StripeEventTrailData stripeEventData = null;
        if (resultSet.next()){
            stripeEventData = new StripeEventTrailData();
            stripeEventData.setStripeEventId(resultSet.getString("stripe_event_id"));
            stripeEventData.setStripeeventType(resultSet.getString("stripe_event_type"));
            stripeEventData.setProduct(resultSet.getString("product"));
            stripeEventData.setPlanType(resultSet.getString("plan_type"));
        }
        return stripeEventData;
    }

    /**
     * Applies the same column mapping as map to each row in cursor order; an empty result gives an
     * empty list, never null.
     */
    protected static List<StripeEventTrailData> mapAll(ResultSet resultSet) throws Exception {
        List<StripeEventTrailData> list = new ArrayList<>();
        while (resultSet.next()){
            StripeEventTrailData stripeEventData = new StripeEventTrailData();
            stripeEventData = new StripeEventTrailData();
            stripeEventData.setStripeEventId(resultSet.getString("stripe_event_id"));
            stripeEventData.setStripeeventType(resultSet.getString("stripe_event_type"));
            stripeEventData.setProduct(resultSet.getString("product"));
            stripeEventData.setPlanType(resultSet.getString("plan_type"));
            list.add(stripeEventData);
        }
        return list;
    }

    private static String DELETE_STRIPE_EVENT_TRIAL_DATA_SQL = "DELETE FROM stripe_events_trail";

    public void delete(){
        // The guard runs outside the try, so anything it throws reaches the caller unwrapped and
        // no connection is opened.
        DBDeleteUtil.canDelete();
        try (Connection ctx = JDBCConnector.getConnection();
            PreparedStatement statement = ctx.prepareStatement(DELETE_STRIPE_EVENT_TRIAL_DATA_SQL)){
            // The statement has no WHERE clause, so it removes every row in the table.
            statement.execute();
        } catch (Exception e){
            s_logger.error("Failed to delete stripe event trial data");
            throw new IllegalStateException("Sorry, couldn't delete the stripe event trial data");
        }
    }
}
