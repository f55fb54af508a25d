/*
 * Stores and reads user_touch rows, each tying a user and product to a touch type, comments and a
 * country. The UserTouch overload of insert unpacks the entity and delegates to the field-level
 * insert, which validates the fields and writes one row. Three selects filter by user, product or
 * touch type and share mapAll to turn rows back into UserTouch objects, converting the stored
 * touch_type text with TouchType.lineantValueOf. deleteByUserId removes one user's rows without
 * the DBDeleteUtil.canDelete guard that deleteAll calls before emptying the table, and database
 * failures are logged and rethrown as IllegalStateException.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.TouchType;
import com.renvalor.common.entity.UserTouch;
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

public class UserTouchDAO {
    public static final Logger s_logger = LogManager.getLogger(UserTouchDAO.class);

    /**
     * Unlike the Stripe trail inserts, no timestamp column is written here.
     */
    private static String INSERT_USER_TOUCH_SQL = "INSERT INTO user_touch " +
                                                  "(user_id, product, touch_type, comments, country) "+
                                                  "VALUES (?, ?, ?, ?, ?)";
    public void insert(UserTouch userTouch){
        // The touch type is stored in its toString() form; a null touch type or a null userTouch
        // throws NullPointerException here, before any validation runs.
        insert(userTouch.getUserId(), userTouch.getProduct(), userTouch.getTouchType().toString(), userTouch.getComments(),userTouch.getCountry());
    }


    public void insert(int userId, String product, String touchType, String comments, String country) {
        // Validation runs before the connection opens: userId must be 1 or more, and product,
        // touch type and country must pass StringUtil.isValid, while comments is not checked and
        // is written as given.
        if (userId < 1)
            throw new IllegalStateException("UserId isn't valid!");
        if (!StringUtil.isValid(product))
            throw new IllegalStateException("Product isn't valid!");
        if (!StringUtil.isValid(touchType))
            throw new IllegalStateException("Touchtype isn't valid!");
        if (!StringUtil.isValid(country))
            throw new IllegalStateException("Country isn't valid!");
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_USER_TOUCH_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2,product);
            statement.setString(3, touchType);
            statement.setString(4, comments);
            statement.setString(5,country);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert User_id: " + userId + ", Product: " + product + ", Touchtype: " + touchType + ", Comments: " + comments + "- Exception: " +  ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the user_touch");
        }
    }

    private static String SELECT_USER_TOUCH_SQL = "SELECT * FROM user_touch WHERE user_id = ?";
    public List<UserTouch> selectByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL)){
            statement.setInt(1, userId);
            ResultSet resultSet = statement.executeQuery();
            // Rows are converted in cursor order, and a user with no touches gets an empty list.
            return mapAll(resultSet);
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
        }
    }

    private static String SELECT_USER_TOUCH_SQL_BY_PRODUCT = "SELECT * FROM user_touch WHERE product= ?";
    public List<UserTouch> selectByProduct(String product){
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL_BY_PRODUCT)){
            statement.setString(1,product);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e){
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
        }
    }


    private static String SELECT_USER_TOUCH_SQL_BY_TOUCH_TYPE = "SELECT * FROM user_touch WHERE touch_type = ?";
    /**
     * touchType is compared as text, so it must match the stored form, which for rows written
     * through the UserTouch overload is TouchType.toString().
     */
    public List<UserTouch> selectByTouchType(String touchType){
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL_BY_TOUCH_TYPE)){
            statement.setString(1,touchType);
            ResultSet resultSet = statement.executeQuery();
            return mapAll(resultSet);
        } catch (Exception e){
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
        }
    }

    private static String DELETE_USER_TOUCH_SQL = "DELETE FROM user_touch where user_id = ?";
    /**
     * Removes every row for this user; a user with no rows is not an error, because the delete
     * simply affects nothing.
     */
    public void deleteByUserId(int userId){
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(DELETE_USER_TOUCH_SQL)){
            statement.setInt(1,userId);
            statement.execute();
        } catch (Exception e){
            s_logger.error("Failed to delete records:" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user_touch");
        }
    }

    private static String DELETE_ALL_USER_TOUCH_SQL = "DELETE FROM user_touch";
    public void deleteAll(){
        // The guard runs outside the try, so anything it throws reaches the caller unwrapped and
        // nothing is deleted.
        DBDeleteUtil.canDelete();
        try(Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_TOUCH_SQL)){
            statement.execute();
        } catch (Exception e){
            s_logger.error("Failed to delete records:" + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user_touch");
        }
    }

    /**
     * Reads only the first row: it returns null when the result is empty, otherwise one UserTouch
     * built with the same field mapping that mapAll applies to each row.
     */
    protected static UserTouch map(ResultSet resultSet) throws Exception {
        UserTouch userTouch = null;
        if(resultSet.next()){
            userTouch = new UserTouch();
            userTouch.setComments(resultSet.getString("comments"));
            userTouch.setProduct(resultSet.getString("product"));
            // The stored text goes through TouchType.lineantValueOf rather than TouchType.valueOf,
            // so the resulting touch type depends on how that method handles the string.
            String TouchTypeString = resultSet.getString("touch_type");
            userTouch.setTouchType(TouchType.lineantValueOf(TouchTypeString));
            userTouch.setUserId(resultSet.getInt("user_id"));
            userTouch.setCountry(resultSet.getString("country"));
        }
        return userTouch;
    }


    /**
     * Walks every row in cursor order and adds one UserTouch per row; an empty result yields an
     * empty list.
     */
    public static List<UserTouch> mapAll(ResultSet resultSet) throws Exception {
        List<UserTouch> list = new ArrayList();
        while(resultSet.next()){
            UserTouch userTouch = new UserTouch();
            userTouch = new UserTouch();
            userTouch.setComments(resultSet.getString("comments"));
            userTouch.setProduct(resultSet.getString("product"));
            String TouchTypeString = resultSet.getString("touch_type");
            userTouch.setTouchType(TouchType.lineantValueOf(TouchTypeString));
            userTouch.setUserId(resultSet.getInt("user_id"));
            userTouch.setCountry(resultSet.getString("country"));
            list.add(userTouch);
        }
        return list;
    }

}
