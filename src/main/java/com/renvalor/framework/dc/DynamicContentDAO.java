/*
 * Stores and reads text content keyed by a type string in the dynamic_content table over JDBC.
 * Each method gets its own connection from JDBCConnector and a prepared statement in
 * try-with-resources, so both close when the method returns or throws. Every failure inside those
 * blocks is logged with ExceptionUtil details and rethrown as an IllegalStateException with a
 * generic message. Insert and update reject values that StringUtil.isValid refuses, and delete
 * calls DBDeleteUtil.canDelete before it runs.
 */
package com.renvalor.framework.dc;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicContentDAO {
    public static final Logger s_logger = LogManager.getLogger(DynamicContentDAO.class);

    private static String INSERT_DC_DATA_SQL = "INSERT INTO dynamic_content (type, content) VALUES(?, ?)";
    public void insert(String type, String content) {
        // Both checks run before a connection is opened, so bad input surfaces with its own
        // message rather than the generic insert failure.
        if (!StringUtil.isValid(type)) {
            throw new IllegalStateException("Type is not valid");
        }

        if (!StringUtil.isValid(content)) {
            throw new IllegalStateException("Content is not valid");
        }
        try (
                Connection con = JDBCConnector.getConnection();
                PreparedStatement statement = con.prepareStatement(INSERT_DC_DATA_SQL);
        ) {
            statement.setString(1, type);
            statement.setString(2, content);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert dynamic_content data :  " + type + ", " + content + " because of: " + ExceptionUtil.getDetails(e));
            // Callers see only this generic message; the cause and the offending values go to the
            // error log.
            throw new IllegalStateException("Sorry, couldn't insert the dynamic_content data");
        }
    }

    private static final String SELECT_DYNAMIC_CONTENT_BY_TYPE = "SELECT content FROM dynamic_content where type = ?";
    public String selectDynamicContentByType(String type) {
        try (
                Connection con = JDBCConnector.getConnection();
                PreparedStatement statement = con.prepareStatement(SELECT_DYNAMIC_CONTENT_BY_TYPE);
        ) {
            statement.setString(1, type);
            ResultSet resultSet = statement.executeQuery();
            // The result of next() is ignored: when no row has the type, getString throws and the
            // catch turns that into IllegalStateException, and when several rows match, the first
            // row returned is used.
            resultSet.next();
            String content = resultSet.getString("content");

            return content;
        } catch (Exception e) {
            s_logger.error("Failed to select dynamic content data " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve dynamic content data");
        }
    }

    private static String UPDATE_CONTENT_SQL_BY_TYPE = "update dynamic_content set content = ? where type = ?";
    public int updateContentByType(String content, String type) {
        try (
                Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(UPDATE_CONTENT_SQL_BY_TYPE);
        ) {
            // These checks sit inside the try, so their exceptions are caught below and replaced
            // by the generic update message.
            if (!StringUtil.isValid(content)) {
                throw new IllegalStateException("Content isn't valid!");
            }

            if (!StringUtil.isValid(type)) {
                throw new IllegalStateException("Type isn't valid!");
            }

            statement.setString(1, content);
            statement.setString(2, type);

            // Gives the number of rows changed, for example 0 when no row has that type, since no
            // exception is raised for a missing type.
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update dynamic content records " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update dynamic content data");
        }
    }

    /**
     * No WHERE clause, so every row is removed.
     */
    private static String DELETE_ALL_DYNAMIC_CONTENT_SQL = "DELETE FROM dynamic_content";
    public void delete() {
        // Its return value is ignored, so this can only stop the delete by throwing.
        DBDeleteUtil.canDelete();

        try (
                Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_DYNAMIC_CONTENT_SQL);
        ) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete dynamic content data: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete dynamic content data");
        }
    }
}
