/*
 * Reads and writes rows of the bill table through JDBC. Every public method takes its own
 * connection from JDBCConnector in a try-with-resources block, so the statement and connection
 * close before it returns and nothing is held between calls. Any exception inside that block is
 * logged and replaced by an IllegalStateException with a fixed message and no cause attached. The
 * select methods hand their open ResultSet to map or mapAll, which build GCBillData objects from
 * the same columns insert writes.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCBillDAO {

    public static final Logger s_logger = LogManager.getLogger( GCBillDAO.class );

    /**
     * Eleven placeholders map to the eleven listed columns before last_updated, which the database
     * fills with now() at insert time, so callers cannot set it.
     */
    private static String INSERT_BILL_DATA_SQL = "INSERT INTO bill (user_id, amount, status, failure_reason, product, plan_type, payment_gateway_id, " +
            "billing_date, invoice_number, receipt_number, last4_digits, last_updated) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, " +
            "?, ?, ?, ?, now())";
    public void insert( int userId, int amount, PaymentStatus status, String failureReason, String product, String planType, String paymentGatewayId,
                        Date billingDate, String invoiceNumber, String receiptNumber, String last4Digits ) {

        // All argument checks run before a connection is opened, so rejected input never reaches
        // the database; zero counts as invalid for both userId and amount.
        if(userId <= 0) {
            throw new IllegalStateException("User Id can not be less than 0");
        }

        // Only product and planType go through StringUtil.isValid; failureReason, invoiceNumber,
        // receiptNumber and last4Digits are bound as given, with no check.
        if (!StringUtil.isValid(product)) {
            throw new IllegalStateException("Product isn't valid!");
        }

        if(!StringUtil.isValid(planType)) {
            throw new IllegalStateException("Plan Type isn't valid!");
        }

        if(amount <= 0) {
            throw new IllegalStateException("Amount can not be less than 0");
        }

        if(billingDate == null) {
            throw new IllegalStateException("Billing date isn't valid.");
        }

        try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement( INSERT_BILL_DATA_SQL ) ) {
            statement.setInt( 1, userId );
            if(amount < 0) {
                statement.setNull(2, Types.INTEGER);
            } else {
                statement.setInt(2, amount);
            }
            // A null status throws NullPointerException here, which the catch below converts to
            // the generic IllegalStateException.
            statement.setString( 3, status.toString() );
            statement.setString(4, failureReason);
            statement.setString(5, product);
            statement.setString(6, planType);
            // A gateway id that fails StringUtil.isValid is stored as the literal emptyId, so
            // insert always fills this column.
            statement.setString(7, StringUtil.isValid(paymentGatewayId) ? paymentGatewayId : "emptyId");
            // Converting through getTime() keeps the time of day as well as the date; billingDate
            // was checked non-null above.
            statement.setTimestamp(8, new Timestamp( billingDate.getTime() ));
            statement.setString(9, invoiceNumber);
            statement.setString(10, receiptNumber);
            statement.setString(11, last4Digits);
            statement.execute();
        } catch( Exception e ) {
            // The log line carries every argument except billingDate, plus the exception details;
            // the thrown exception carries neither.
            s_logger.error( "Failed to insert bill data. : " + userId + ", " + amount + ", " + status + ", " + failureReason + ", " + product + ", " +
            planType + ", " + paymentGatewayId + "," + invoiceNumber + ", " + receiptNumber + ", " + last4Digits + " because of: "
                    + ExceptionUtil.getDetails( e ));
            throw new IllegalStateException( "Sorry, couldn't insert the bill data" );
        }
    }

    /**
     * Rows come back oldest billing_date first.
     */
    private static String SELECT_ALL_BILL_DATA_SQL = "SELECT * FROM bill ORDER BY billing_date";
    public List<GCBillData> selectAll() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement( SELECT_ALL_BILL_DATA_SQL )) {
            // The result set is mapped inside the try because closing the statement also closes
            // its ResultSet; an empty table yields an empty list.
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch(Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve bill data");
        }
    }

    private static String SELECT_ALL_BILL_DATA_BY_USER_ID_SQL = "SELECT * FROM bill WHERE user_id = ? ORDER BY billing_date";
    public List<GCBillData> selectAllByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement( SELECT_ALL_BILL_DATA_BY_USER_ID_SQL )) {
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch(Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve bill data");
        }
    }

    /**
     * invoice_number is matched exactly; map returns null when no row matches and the last row
     * read when several do.
     */
    private static String SELECT_ALL_BILL_DATA_BY_INVOICE_NUMBER_SQL = "SELECT * FROM bill WHERE invoice_number = ?";
    public GCBillData selectBillDataByInvoiceNumber(String invoiceNumber) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement( SELECT_ALL_BILL_DATA_BY_INVOICE_NUMBER_SQL )) {
            statement.setString(1, invoiceNumber);
            ResultSet resultSet = statement.executeQuery();
            return map(resultSet);
        } catch(Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve bill data");
        }
    }

    /**
     * Sorted by last_updated descending, so element 0 is the row with the latest timestamp.
     */
    public static String SELECT_ALL_BILL_DATA_BY_PRODUCT_TYPE = "SELECT * FROM bill WHERE user_id = ? AND product = ? ORDER BY last_updated desc";
    /**
     * appType is bound to the product column, matching the product value passed to insert.
     */
    public List<GCBillData> selectByProductType(int userId, String appType) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement( SELECT_ALL_BILL_DATA_BY_PRODUCT_TYPE )) {
            statement.setInt(1, userId);
            statement.setString(2, appType);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch(Exception e) {
            s_logger.error("Failed to select records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve bill data");
        }
    }

    /**
     * Reads every remaining row but keeps only the last one built, overwriting earlier ones; with
     * rows A then B it returns B, and with no rows it returns null. Callers expecting one row
     * depend on the query matching at most one.
     */
    public static GCBillData map(ResultSet resultSet) throws SQLException {
        GCBillData gcBillData = null;

        while(resultSet.next()) {
            gcBillData = new GCBillData();
            gcBillData.setUserId(resultSet.getInt("user_id"));
            // getInt returns 0 for an SQL NULL amount, so a missing amount cannot be told apart
            // from zero here.
            gcBillData.setAmount(resultSet.getInt("amount"));
            gcBillData.setFailureReason(resultSet.getString("failure_reason"));
            gcBillData.setPaymentGatewayId(resultSet.getString("payment_gateway_id"));
            gcBillData.setProduct(resultSet.getString("product"));
            gcBillData.setPlanType(resultSet.getString("plan_type"));
            String paymentStatus = resultSet.getString("status");
            // valueOf needs the stored text to equal a PaymentStatus constant name exactly; any
            // other value, or null, throws and the calling select turns it into
            // IllegalStateException.
            gcBillData.setStatus(PaymentStatus.valueOf(paymentStatus));
            gcBillData.setBillingDate(resultSet.getTimestamp("billing_date"));
            gcBillData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            gcBillData.setInvoiceNumber(resultSet.getString("invoice_number"));
            gcBillData.setReceiptNumber(resultSet.getString("receipt_number"));
            gcBillData.setLast4Digits(resultSet.getString("last4_digits"));
        }

        return gcBillData;
    }

    /**
     * Builds one GCBillData per row in the query's order with the same column mapping as map,
     * returning an empty list, never null, when there are no rows.
     */
    public static List<GCBillData> mapAll(ResultSet resultSet) throws SQLException {
        List<GCBillData> GCBillDatas = new ArrayList<>();
        while(resultSet.next()) {
            GCBillData gcBillData = new GCBillData();
            gcBillData.setUserId(resultSet.getInt("user_id"));
            gcBillData.setAmount(resultSet.getInt("amount"));
            gcBillData.setFailureReason(resultSet.getString("failure_reason"));
            gcBillData.setPaymentGatewayId(resultSet.getString("payment_gateway_id"));
            gcBillData.setProduct(resultSet.getString("product"));
            gcBillData.setPlanType(resultSet.getString("plan_type"));
            String paymentStatus = resultSet.getString("status");
            gcBillData.setStatus(PaymentStatus.valueOf(paymentStatus));
            gcBillData.setBillingDate(resultSet.getTimestamp("billing_date"));
            gcBillData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            gcBillData.setInvoiceNumber(resultSet.getString("invoice_number"));
            gcBillData.setReceiptNumber(resultSet.getString("receipt_number"));
            gcBillData.setLast4Digits(resultSet.getString("last4_digits"));

            GCBillDatas.add( gcBillData );
        }
        return GCBillDatas;
    }

    private static String DELETE_ALL_BILL_DATA_SQL = "DELETE FROM bill";
    public void delete() {
        // The return value of canDelete is not used, so only an exception thrown from it can stop
        // the unconditional delete that follows.
        DBDeleteUtil.canDelete();
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement( DELETE_ALL_BILL_DATA_SQL )) {
            statement.execute();
        } catch(Exception e) {
            s_logger.error("Failed to delete bill records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete bill data");
        }
    }

    private static String DELETE_BILL_DATA_BY_USER_ID_SQL = "DELETE FROM bill WHERE user_id = ?";
    /**
     * Removes every bill row for userId with no canDelete check; a user with no rows is not an
     * error, and failures are logged without exception details.
     */
    public void deleteByUserId( int userId ) {
        try ( Connection ctx = JDBCConnector.getConnection();
          PreparedStatement statement = ctx.prepareStatement( DELETE_BILL_DATA_BY_USER_ID_SQL ) ) {
            statement.setInt( 1, userId );
            statement.execute();
        } catch( Exception e ) {
            s_logger.error( "Failed to delete payment trial data" );
            throw new IllegalStateException( "Sorry, couldn't delete the payment trial data" );
        }
    }

}
