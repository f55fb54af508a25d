/*
 * Stores and reads review rows in the review table over JDBC. Each public method opens its own
 * connection from JDBCConnector and a prepared statement in try-with-resources, binds parameters
 * by position, and runs one statement. On any exception it logs the details and throws an
 * IllegalStateException with a short user-facing message. Queries that return whole rows pass
 * their ResultSet to map, which builds one Review per row; selectAll and selectAllComments both go
 * through selectTemplate. The only state shared between calls is the logger and the constant SQL
 * strings, so calls need no particular order.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.Review;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReviewDAO implements IReviewDAO {
  public static final Logger s_logger = LogManager.getLogger(ReviewDAO.class);
  private static String INSERT_REVIEW_SQL = "INSERT INTO review (txn_id, rating, file_path) VALUES (?, ?, ?)";

  public void insert(String txnId, int starRating, String file_path) {
    // A rating of zero or below is logged and dropped without an exception, so the caller gets no
    // sign that nothing was stored. Any value of 1 or more passes, and no upper bound is checked
    // here.
    if (starRating < 1) {
      s_logger.error("review can't be: " + starRating);
      return;
    }
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL)) {
      // Parameter indexes follow the column order in INSERT_REVIEW_SQL: txn_id, rating, file_path.
      statement.setString(1, txnId);
      statement.setInt(2, starRating);
      statement.setString(3, file_path);
      statement.execute();
    } catch (Exception e) {
      s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  "
          + ExceptionUtil.getDetails(e));
      // The caught exception is not attached as the cause, so its details exist only in the log
      // line above.
      throw new IllegalStateException("Sorry, couldn't save the review");
    }
  }

  private static String INSERT_REVIEW_SQL2 = "INSERT INTO review (txn_id, rating, email, comment, file_path) VALUES (?, ?, ?, ?, ?)";

  /**
   * Same as the three-column insert, with the same rating check, but it also stores email and
   * comment in the order the SQL lists them.
   */
  public void insert(String txnId, int starRating, String email, String comment, String file_path) {
    if (starRating < 1) {
      s_logger.error("review can't be: " + starRating);
      return;
    }
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL2)) {
      statement.setString(1, txnId);
      statement.setInt(2, starRating);
      statement.setString(3, email);
      statement.setString(4, comment);
      statement.setString(5, file_path);
      statement.execute();
    } catch (Exception e) {
      s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  "
          + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't save the review");
    }
  }

  private static String UPDATE_REVIEW_SQL = "UPDATE review SET email = ?, comment = ? WHERE txn_id = ?";

  /**
   * Changes only email and comment on every row whose txn_id matches, and leaves rating and
   * file_path as they are. If no row matches, zero rows change and no error is raised.
   */
  public void update(String txnId, String email, String comment) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_SQL)) {
      statement.setString(1, email);
      statement.setString(2, comment);
      statement.setString(3, txnId);
      statement.execute();
    } catch (Exception e) {
      s_logger.error("Failed to update review. txnId: " + txnId + ", email: "  + email + ", comment: " + comment + ", Exception: " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't update the review");
    }
  }

  private static String UPDATE_REVIEW_RATING_SQL = "UPDATE review SET rating = ?, file_path = ? WHERE txn_id = ?";

  /**
   * starRating is an Integer that setInt unboxes. A null rating therefore throws inside the try
   * and comes out as the IllegalStateException. Unlike insert, this path applies no rating check.
   */
  public void update(String txnId, Integer starRating, String file_path) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_RATING_SQL)) {
      statement.setInt(1, starRating);
      statement.setString(2, file_path);
      statement.setString(3, txnId);
      statement.execute();
    } catch (Exception e) {
      s_logger.error(
          "Failed to update review. txnId: " + txnId + ", starRating: " + starRating + ",File_Path: " + file_path + ", Exception: " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't update the review");
    }
  }

  /**
   * Runs the given SQL with no bound parameters, so the string must be a complete query whose
   * columns suit map. The failure message includes the SQL text.
   */
  public List<Review> selectTemplate(String sql) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(sql)) {
      ResultSet resultSet = statement.executeQuery();
      return map(resultSet);
    } catch (Exception e) {
      s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve reviews - " + sql);
    }
  }

  /**
   * Newest first by last_updated, capped at 600 rows.
   */
  private static String SELECT_ALL_REVIEW_SQL = "SELECT * FROM review ORDER BY last_updated DESC LIMIT 600";

  public List<Review> selectAll() {
    return selectTemplate(SELECT_ALL_REVIEW_SQL);
  }

  /**
   * Keeps only rows whose comment is not NULL. An empty-string comment still passes this filter.
   */
  private static String SELECT_ALL_COMMENTS_SQL = "SELECT * FROM review WHERE COMMENT IS NOT NULL ORDER BY last_updated DESC LIMIT 600";

  public List<Review> selectAllComments() {
    return selectTemplate(SELECT_ALL_COMMENTS_SQL);
  }

  private static String SELECT_ALL_STAR_RATING_SQL = "SELECT rating FROM review";

  /**
   * Fills only starRating on each Review and reads every row with no limit. It builds the objects
   * here because map would look for columns this query does not return.
   */
  public List<Review> selectAllStarRatings() {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_STAR_RATING_SQL)) {
      ResultSet resultSet = statement.executeQuery();
      List<Review> reviews = new ArrayList<Review>();
      while (resultSet.next()) {
        Review review = new Review();
        review.setStarRating(resultSet.getInt("rating"));
        reviews.add(review);
      }
      return reviews;
    } catch (Exception e) {
      s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve reviews");
    }
  }

  // Select the records of a txnId
  private static String SELECT_REVIEW_SQL = "SELECT * FROM review WHERE txn_id = ?";

  /**
   * Returns a list because several rows can share a txn_id. If none match, the list is empty.
   */
  public List<Review> select(String txnId) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(SELECT_REVIEW_SQL)) {
      statement.setString(1, txnId);
      ResultSet resultSet = statement.executeQuery();
      return map(resultSet);
    } catch (Exception e) {
      s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve reviews");
    }
  }

  /**
   * Reads columns by name, so the query must return id, txn_id, rating, email, comment,
   * last_updated and file_path; the SELECT * queries do. getInt gives 0 for a NULL rating, and
   * getString gives null for a NULL text column.
   */
  protected static List<Review> map(ResultSet resultSet) throws Exception {
    List<Review> reviews = new ArrayList<Review>();
    while (resultSet.next()) {
      Review review = new Review();
      review.setId(resultSet.getLong("id"));
      review.setTxnId(resultSet.getString("txn_id"));
      review.setStarRating(resultSet.getInt("rating"));
      review.setEmail(resultSet.getString("email"));
      review.setComment(resultSet.getString("comment"));
      review.setTimeStamp(resultSet.getDate("last_updated"));
      review.setFilePath(resultSet.getString("file_path"));
      reviews.add(review);
    }
    return reviews;
  }

  private static String DELETE_REVIEW_SQL = "DELETE FROM review WHERE txn_id = ?";

  /**
   * Removes every row with this txn_id. If there is no match, nothing is removed and no error is
   * raised.
   */
  public void delete(String txnId) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(DELETE_REVIEW_SQL)) {
      statement.setString(1, txnId);
      statement.execute();
    } catch (Exception e) {
      s_logger.error("Failed to delete record with Id: " + txnId + ", " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, failed to delete review");
    }

  }

  private static String DELETE_ALL_REVIEW_SQL = "DELETE FROM review";

  public void delete() {
    // Runs before any connection opens, and its result is ignored. It can stop the full-table
    // delete only by throwing.
    DBDeleteUtil.canDelete();
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_REVIEW_SQL)) {
      statement.execute();
    } catch (Exception e) {
      s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, failed to delete review");
    }
  }

  private static String DELETE_REVIEW_QUERY = "DELETE FROM review WHERE comment = ?";

  /**
   * Matches the comment text exactly, so every review sharing that comment is removed, whatever
   * its txn_id.
   */
  public void deleteReview(String comment) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(DELETE_REVIEW_QUERY)) {
      statement.setString(1, comment);
      statement.execute();
    } catch (Exception e) {
      s_logger.error("Failed to delete record with comment: " + comment + ", " + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, failed to delete review");
    }
  }

  private static String SELECT_REVIEW_QUERY = "SELECT * FROM review WHERE comment = ?";

  /**
   * Uses the same exact-text match as deleteReview, so it returns the rows that deleteReview with
   * the same comment would remove.
   */
  public List<Review> selectByComment(String comment) {
    try (Connection cxn = JDBCConnector.getConnection();
        PreparedStatement statement = cxn.prepareStatement(SELECT_REVIEW_QUERY)) {
      statement.setString(1, comment);
      ResultSet resultSet = statement.executeQuery();
      return map(resultSet);
    } catch (Exception e) {
      s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
      throw new IllegalStateException("Sorry, couldn't retrieve reviews");
    }
  }
}
