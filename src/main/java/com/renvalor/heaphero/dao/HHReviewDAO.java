/*
 * Stores and reads reviews in the hh_review table over JDBC, opening one connection and prepared
 * statement per call and closing both through try-with-resources. Inserts and updates bind their
 * values by position. The SELECT * queries pass their rows to map, which builds Review objects,
 * while the rating-only query builds its objects itself. Each method that touches the database
 * logs a failure with its details and rethrows it as an IllegalStateException carrying a short
 * message, so callers see one unchecked exception type. Calls share no state beyond the SQL
 * constants and the logger.
 */
package com.renvalor.heaphero.dao;

import com.renvalor.diamondgc.entity.Review;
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

public class HHReviewDAO implements HHIReviewDAO {
	public final static Logger s_logger = LogManager.getLogger(HHReviewDAO.class);
	
	private static String INSERT_REVIEW_SQL = "INSERT INTO hh_review (txn_id, rating, file_path) VALUES (?, ?, ?)";
	
	@Override
	public void insert(String txnId, int starRating, String filePath) {
		// A rating of 0 or below is logged and ignored: no row is written and the caller gets no
		// exception.
		if (starRating < 1) {
			s_logger.info("review can't be: " + starRating);
			return;
		}
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL)) {
			
			// Cuts the path to its first 225 characters, so a 300-character path is stored as
			// characters 0 to 224; shorter paths pass unchanged.
			if (filePath.length() > 225) {
				filePath = filePath.substring(0,225);
			}
			
			statement.setString(1, txnId);
			statement.setInt(2, starRating);
			statement.setString(3, filePath);
			statement.execute();
			
		} catch (Exception e) {
			// A failure from the connection or the statement is logged with the transaction id and
			// rating and replaced by an unchecked exception with a user-facing message.
			s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't save the review");
		}
	}
	

	private static String INSERT_REVIEW_SQL2 = "INSERT INTO hh_review (txn_id, rating, email, comment, file_path) VALUES (?, ?, ?, ?, ?)";
	
	/**
	 * Works like the three-argument insert but also stores email and comment; here a rating below
	 * 1 is logged at error level instead of info.
	 */
	@Override
	public void insert(String txnId, int starRating, String email, String comment, String filePath) {
		if (starRating < 1) {
			s_logger.error("review can't be: " + starRating);
			return;
		}
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL2)) {
			
			// The length check runs only when StringUtil.isValid accepts the path, so a path it
			// rejects is bound as given.
			if (StringUtil.isValid(filePath) && filePath.length() > 225) {
				filePath = filePath.substring(0,225);
			}
			
			statement.setString(1, txnId);
			statement.setInt(2, starRating);
			statement.setString(3, email);
			statement.setString(4, comment);
			statement.setString(5, filePath);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't save the review");
		}
	}
	
	
	private static String UPDATE_REVIEW_SQL = "UPDATE hh_review SET email = ?, comment = ? WHERE txn_id = ?";
	
	/**
	 * Overwrites email and comment on every row with this transaction id; if no row matches, the
	 * statement still runs, nothing changes and no error is raised.
	 */
	@Override
	public void update(String txnId, String email, String comment) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_SQL)) {
			statement.setString(1, email);
			statement.setString(2, comment);	
			statement.setString(3, txnId);
			
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("Failed to update review. txnId: " + txnId + ", email: " + email + ", comment: " + comment +  ", Exception: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the review");
		}
	}

	
	private static String UPDATE_REVIEW_RATING_SQL = "UPDATE hh_review SET rating = ?, file_path = ? WHERE txn_id = ?";
	
	/**
	 * Replaces rating and file path for the transaction id; unlike insert, it does not check the
	 * rating range or shorten the path.
	 */
	@Override
	public void update(String txnId, Integer starRating, String file_path) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_RATING_SQL)) {
			
			// starRating is unboxed here, so a null rating throws inside the try and surfaces as
			// the IllegalStateException below.
			statement.setInt(1, starRating);
			statement.setString(2, file_path);
			statement.setString(3, txnId);
			
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("Failed to update review. txnId: " + txnId + ", starRating: " + starRating + ",File_Path: " + file_path +  ", Exception: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update the review");
		}
	}

	/**
	 * Runs a query with no parameters and maps its rows, so the SQL must return every column map
	 * reads, as the SELECT * queries do. Mapping has to finish inside the try because closing the
	 * statement also closes its result set. On failure the SQL text is added to the thrown
	 * message.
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
	 * Returns only the 600 most recently updated reviews; older rows are left out.
	 */
	private static String SELECT_ALL_REVIEW_SQL = "SELECT * FROM hh_review ORDER BY last_updated DESC LIMIT 600";

	@Override
	public List<Review> selectAll() {
		return selectTemplate(SELECT_ALL_REVIEW_SQL);
	}

	/**
	 * The 600 most recently updated rows among those that have a comment, since the filter applies
	 * before the limit.
	 */
	private static String SELECT_ALL_COMMENTS_SQL = "SELECT * FROM hh_review WHERE COMMENT IS NOT NULL ORDER BY last_updated DESC LIMIT 600";
	
	public List<Review> selectAllComments() {
		return selectTemplate(SELECT_ALL_COMMENTS_SQL);
	}

	private static String SELECT_ALL_STAR_RATING_SQL = "SELECT rating FROM hh_review";
	
	/**
	 * Selects only the rating column, so map cannot be used here because it also reads id, txn_id
	 * and other columns. Each Review gets just its star rating, and every row in the table is
	 * read, with no limit.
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
	
	private static String SELECT_REVIEW_SQL = "SELECT * FROM hh_review WHERE txn_id = ?";

	/**
	 * Returns every row for the transaction id, or an empty list when none match.
	 */
	@Override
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
	 * Walks the result set once and builds one Review per row, in query order; an empty result
	 * gives an empty list, never null. Column errors propagate to the caller's catch, which wraps
	 * them.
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
	

	private static String DELETE_REVIEW_SQL = "DELETE FROM hh_review WHERE txn_id = ?";
	/**
	 * Removes every row with this transaction id; an id that matches nothing is not an error.
	 */
	@Override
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
	

	private static String DELETE_ALL_REVIEW_SQL = "DELETE FROM hh_review";
	/**
	 * Deletes all rows in hh_review with no condition.
	 */
	@Override
	public void delete() {
		// Called before the connection is opened and outside the try, so any exception it throws
		// stops the delete with nothing removed and reaches the caller unwrapped.
		DBDeleteUtil.canDelete();
		
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_REVIEW_SQL)) {
			
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete review");
		}
	}
	
	private static String DELETE_REVIEW_QUERY = "DELETE FROM hh_review WHERE comment = ?";
	/**
	 * Deletes rows whose comment equals the given text exactly; a null comment matches no row,
	 * because SQL equality with NULL is never true.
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
	
	private static String SELECT_REVIEW_QUERY = "SELECT * FROM hh_review WHERE comment = ?";

	
	/**
	 * Finds reviews by exact comment text, with the same null behaviour as deleteReview, and maps
	 * them in the same way as select.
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
