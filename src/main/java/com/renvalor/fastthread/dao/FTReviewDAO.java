/*
 * Stores and reads reviews in the ft_review table over JDBC, implementing FTIReviewDAO plus
 * lookups and deletes by comment text. Each method opens its own connection from JDBCConnector and
 * a prepared statement in try-with-resources, so both are closed on every exit, and calls share
 * nothing but the SQL constants and the logger. Writes and single lookups are keyed by txn_id, and
 * reads pass through map, which turns each row into a Review. Any failure is logged with
 * ExceptionUtil details and rethrown as an IllegalStateException that carries only a short message
 * and no cause, so callers catch that type rather than SQLException.
 */
package com.renvalor.fastthread.dao;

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

public class FTReviewDAO implements FTIReviewDAO {
	public static final Logger s_logger = LogManager.getLogger( FTReviewDAO.class ) ;
	
	// Create
	private static String INSERT_REVIEW_SQL = "INSERT INTO ft_review (txn_id, rating, file_path) VALUES (?, ?, ?)" ;
	/**
	 * Stores a rating and file path without email or comment. A rating below 1, for example 0 or
	 * -2, is logged at info level and dropped: no row is written and nothing is thrown, so the
	 * caller cannot tell the review was skipped.
	 */
	public void insert(String txnId, int starRating, String filePath) {
		if (starRating < 1) {
			s_logger.info("review can't be: " + starRating);
			return;
		}
		
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL)) {
			// Only the first 225 characters are kept, so a 300-character path is stored as
			// characters 0 to 224.
			if(filePath.length() > 225) { // keep filePath within 225 characters
				filePath = filePath.substring(0,225);
			}
			
			statement.setString(1, txnId) ;
			statement.setInt(2, starRating) ;
			statement.setString(3, filePath) ;
			statement.execute() ;
		} catch (Exception e) {
			s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, couldn't save the review") ;
		}
	}
	private static String INSERT_REVIEW_SQL2 = "INSERT INTO ft_review (txn_id, rating, email, comment, file_path) VALUES (?, ?, ?, ?, ?)" ;
	/**
	 * Keeps the same below-1 rating rule and the same error handling as the three-argument insert,
	 * but also stores email and comment.
	 */
	public void insert(String txnId, int starRating, String email, String comment, String filePath) {
		if (starRating < 1) {
			s_logger.info("review can't be: " + starRating);
			return;
		}
		
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(INSERT_REVIEW_SQL2)) {
			// Truncation runs only when StringUtil.isValid accepts the path, so a path it rejects
			// is passed to the statement unchanged.
			if(StringUtil.isValid(filePath) && filePath.length() > 225) { // keep filePath within 225 characters
				filePath = filePath.substring(0,225);
			}
			
			statement.setString(1, txnId) ;
			statement.setInt(2, starRating) ;
			statement.setString(3, email) ;
			statement.setString(4, comment) ;
			statement.setString(5, filePath) ;
			statement.execute() ;
		} catch (Exception e) {
			s_logger.error("Failed to insert review. txnId: " + txnId + ", review: " + starRating + " - Exception:  " + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, couldn't save the review") ;
		}
	}

	// Update
	private static String UPDATE_REVIEW_SQL = "UPDATE ft_review SET email = ?, comment = ? WHERE txn_id = ?" ;
	/**
	 * Overwrites email and comment on every row with this txn_id, leaving rating and file path as
	 * they are. If no row matches, nothing changes and no error is raised, because the update
	 * count is never checked.
	 */
	public void update(String txnId, String email, String comment) {
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_SQL) ) {
			statement.setString(1, email);
			statement.setString(2, comment) ;
			statement.setString(3, txnId);
			statement.execute() ;
		} catch (Exception e) {
			s_logger.error("Failed to update review. txnId: " + txnId + ", email: " + email + ", comment: "+ comment +", Exception: " + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, couldn't update the review") ;
		}
	}
	
	// Update rating and file path
	private static String UPDATE_REVIEW_RATING_SQL = "UPDATE ft_review SET rating = ?, file_path = ? WHERE txn_id = ?" ;
	/**
	 * Overwrites rating and file path on every row with this txn_id. Unlike insert, there is no
	 * minimum-rating check here and no 225-character cut of the path.
	 */
	public void update(String txnId, Integer starRating,String file_path) {
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(UPDATE_REVIEW_RATING_SQL) ) {
			statement.setInt(1, starRating);
			statement.setString(2, file_path);
			statement.setString(3, txnId) ;
			statement.execute() ;
		} catch (Exception e) {
			s_logger.error("Failed to update review. txnId: " + txnId + ", starRating: " + starRating +",File_Path: "+ file_path +", Exception: " + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, couldn't update the review") ;
		}
	}
	
	// Template for retrieve
	public List<Review> selectTemplate(String sql) {
		// Runs a query without parameters and maps its rows through map, so the SQL must return
		// every column that map reads. The text of the failing SQL goes into the thrown message.
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(sql)) {
			ResultSet resultSet = statement.executeQuery() ;
			return map(resultSet) ;
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, couldn't retrieve reviews - " + sql) ;
		}
	}

	// All Retrieve
	private static String SELECT_ALL_REVIEW_SQL = "SELECT * FROM ft_review ORDER BY last_updated DESC LIMIT 600" ; // latest 600 reviews only
	/**
	 * Returns at most the 600 most recently updated reviews, newest first. Older rows cannot be
	 * reached through this call.
	 */
	public List<Review> selectAll() {
		return selectTemplate(SELECT_ALL_REVIEW_SQL);
	}
	
	/**
	 * Only rows whose comment is not SQL NULL, newest first, capped at 600 like selectAll.
	 */
	private static String SELECT_ALL_COMMENTS_SQL = "SELECT * FROM ft_review WHERE COMMENT IS NOT NULL ORDER BY last_updated DESC LIMIT 600" ;
	public List<Review> selectAllComments() {
		return selectTemplate(SELECT_ALL_COMMENTS_SQL);
	}
	
	private static String SELECT_ALL_STAR_RATING_SQL = "SELECT rating FROM ft_review" ;
	/**
	 * Reads the rating column of every row with no limit and fills only starRating on each Review,
	 * leaving the other fields unset. A NULL rating comes back as 0, because ResultSet.getInt maps
	 * SQL NULL to 0.
	 */
	public List<Review> selectAllStarRatings() {
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_STAR_RATING_SQL)) {
			ResultSet resultSet = statement.executeQuery() ;
			List<Review> reviews = new ArrayList<Review>() ;
			while (resultSet.next()) {
				Review review = new Review() ;
				review.setStarRating(resultSet.getInt("rating"));
				reviews.add(review) ;				
			}
			return reviews;
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, couldn't retrieve reviews") ;
		}
	}
	
	// Only one retrieval
	private static String SELECT_REVIEW_SQL = "SELECT * FROM ft_review WHERE txn_id = ?" ;
	/**
	 * Returns a list rather than one Review: all rows matching txn_id are mapped, and the list is
	 * empty when none match.
	 */
	public List<Review> select(String txnId) {
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(SELECT_REVIEW_SQL)) {
			statement.setString(1, txnId);
			ResultSet resultSet = statement.executeQuery() ;
			return map(resultSet) ;
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, couldn't retrieve reviews") ;
		}
	}
	
	//Map to reviews
	protected static List<Review> map (ResultSet resultSet) throws Exception {
		// Walks the ResultSet once, building one Review per row from the id, txn_id, rating,
		// email, comment, last_updated and file_path columns, so any query passed here must return
		// all seven. The ResultSet is not closed here; it is closed when the caller's statement
		// closes. last_updated is read with getDate, giving a java.sql.Date.
		List<Review> reviews = new ArrayList<Review>() ;
		while (resultSet.next()) {
			Review review = new Review() ;
			review.setId(resultSet.getLong("id"));
			review.setTxnId(resultSet.getString("txn_id"));
			review.setStarRating(resultSet.getInt("rating"));
			review.setEmail(resultSet.getString("email"));
			review.setComment(resultSet.getString("comment"));
			review.setTimeStamp(resultSet.getDate("last_updated"));
			review.setFilePath(resultSet.getString("file_path"));
			reviews.add(review) ;
		}
		return reviews;
	}
	
	// DELETE
	private static String DELETE_REVIEW_SQL = "DELETE FROM ft_review WHERE txn_id = ?"; 
	
	public void delete (String txnId) {
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(DELETE_REVIEW_SQL)) {
			statement.setString(1, txnId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete record with Id: " + txnId + ", " + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, failed to delete review") ;
		}
	}
	
	private static String DELETE_ALL_REVIEW_SQL = "DELETE FROM ft_review" ;
	/**
	 * Removes every row in ft_review. DBDeleteUtil.canDelete is called before any connection is
	 * opened, so an exception thrown from it stops the delete.
	 */
	public void delete() {
		DBDeleteUtil.canDelete();
		
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_REVIEW_SQL)) {
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, failed to delete review") ;
		}
	}
	
	// Delete Review based on Comment
	private static String DELETE_REVIEW_QUERY = "DELETE FROM ft_review WHERE comment = ?"; 
	
	public void deleteReview (String comment) {
		// Deletes every row whose comment equals the given text exactly. A null comment matches no
		// rows, because SQL equality with NULL is never true.
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(DELETE_REVIEW_QUERY)) {
			statement.setString(1, comment);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete record with comment: " + comment + ", " + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, failed to delete review") ;
		}
	}

	// Retrieve Review based on Comment
	private static String SELECT_REVIEW_QUERY = "SELECT * FROM ft_review WHERE comment = ?"; 
	
	public List<Review> selectByComment(String comment) {
		// Exact-match lookup on comment, mapped through map. As with deleteReview, null matches
		// nothing, and the result is then an empty list.
		try (Connection cxn = JDBCConnector.getConnection() ; PreparedStatement statement = cxn.prepareStatement(SELECT_REVIEW_QUERY)) {
			statement.setString(1, comment);
			ResultSet resultSet = statement.executeQuery();
			return map(resultSet) ;
		} catch (Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e)) ;
			throw new IllegalStateException("Sorry, couldn't retrieve reviews") ;
		}
	}
}
