/*
 * Persists quote-request form submissions in the quote table and reads them back by status or by
 * id. insert rejects invalid required fields before opening a connection. The two readers share
 * the same column-to-field mapping, duplicated in mapAll for lists and map for a single record.
 * Status text is stored as given and converted with Status.lineantValueOf when read. Every
 * database failure is logged and rethrown as IllegalStateException.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.QuoteData;
import com.renvalor.common.entity.Status;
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

public class QuoteDAO {

	public static final Logger s_logger = LogManager.getLogger(QuoteDAO.class);

	//quoteFormData INSERT
	
	private static String INSERT_QUOTE_DATA_SQL = "INSERT INTO QUOTE (name , email, country, seats, api, comments, product ,"
			+ " STATUS, uploaded_date, last_updated, phone_num) VALUES(?, ?, ?, ?, ?, ?, ?, ? , now(), now(), ?)";

	/**
	 * The parameters come in a different order from the columns: api precedes seats here, but the
	 * SQL binds country, seats, then api. Callers must pass arguments by this signature.
	 */
	public void insert(String name, String email, String api, String seats, String comments,
			String country, String status, String product, String phoneNum) {
		
		// api and comments are not checked, so they may be stored as null or empty. All other
		// fields must pass StringUtil.isValid.
		if (!StringUtil.isValid(name)) {
			throw new IllegalStateException("Name is not valid");
		}
		if (!StringUtil.isValid(email)) {
			throw new IllegalStateException("Email id is not valid");
		}
		if (!StringUtil.isValid(seats)) {
			throw new IllegalStateException("Seats is not valid");
		}
		if (!StringUtil.isValid(country) ) {
			throw new IllegalStateException("Country is not valid");
		}
		if (!StringUtil.isValid(product)) {
			throw new IllegalStateException("Product is not valid");
		}
		if (!StringUtil.isValid(status)) {
			throw new IllegalStateException("Status is not valid");
		}
		if (!StringUtil.isValid(phoneNum)) {
			throw new IllegalStateException("PhoneNum is not valid");
		}
		
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con
						.prepareStatement(INSERT_QUOTE_DATA_SQL);) {

			statement.setString(1, name);
			statement.setString(2, email);
			statement.setString(3, country);
			statement.setString(4, seats);
			statement.setString(5, api);
			statement.setString(6, comments);
			statement.setString(7, product);
			// status is already a String, so toString returns the same text.
			statement.setString(8, status.toString());
			statement.setString(9, phoneNum);
			statement.execute();
			
		} catch (Exception e) {
			s_logger.error("Failed to insert quote data :  " + name + ", " + email
					+ ", " + country + ", "	+ seats + ", " + api + ", " + comments 
					+ "," + product + ", " + status + "," + phoneNum + " because of: "
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException(
					"Sorry, couldn't insert the quote data");
		}
	}
	

	
	//quoteFormData SELECT
	
	private static final String SELECT_ALL_QUOTE_BY_STATUS = 
			"SELECT * FROM quote where status = ?";


	/**
	 * The match is on the exact stored text, as written by insert or updateStatusById. Returns an
	 * empty list when nothing matches.
	 */
	public List<QuoteData > selectAllByStatus(String status) {
		
	    try (Connection con = JDBCConnector.getConnection();
	            PreparedStatement statement = con.prepareStatement(SELECT_ALL_QUOTE_BY_STATUS)) {
	    	statement.setString(1, status);
	    	
	        final ResultSet resultSet = statement.executeQuery();
	        return mapAll(resultSet);
	        
	    } catch (Exception e) {
	        s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(e));
	        throw new IllegalStateException(
	                "Sorry, couldn't retrieve quote data");
	    }
	}
	private static String SELECT_QUOTE_BY_ID = "SELECT * FROM quote WHERE id = ?";
	
	/**
	 * Returns the quote with this id, or null when none exists.
	 */
	public QuoteData selectById(int Id) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn
						.prepareStatement(SELECT_QUOTE_BY_ID);) {
			statement.setInt(1, Id);
			
			final ResultSet resultSet = statement.executeQuery();
			
			return map(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select quote data "
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		}
	}
	
	/**
	 * Builds one QuoteData per row in result order. An empty result gives an empty list.
	 */
	public static List<QuoteData> mapAll(ResultSet resultSet)throws Exception {

		   
		List<QuoteData> list = new ArrayList<>();
	    
	    while (resultSet.next()) {

	    	QuoteData quotedata = new QuoteData();
	    	quotedata.setId(resultSet.getInt("id"));
	    	quotedata.setName(resultSet.getString("name"));
	    	quotedata.setEmail(resultSet.getString("email"));
	    	quotedata.setCountry(resultSet.getString("country"));
	    	quotedata.setSeats(resultSet.getString("seats"));
	    	quotedata.setApi(resultSet.getString("api"));
	    	quotedata.setComments(resultSet.getString("comments"));
	    	quotedata.setProduct(resultSet.getString("product"));
	    	String status =  resultSet.getString("status");
	    	quotedata.setStatus(Status.lineantValueOf(status));
	    	quotedata.setPhoneNum(resultSet.getString("phone_num"));
	    	list.add(quotedata);
	    }
	    return list;

	}
	
	/**
	 * Unlike mapAll, keeps only one object. Because it loops to the end, several matching rows
	 * would leave the last one.
	 */
	public static QuoteData map(ResultSet resultSet)throws Exception {

		QuoteData quoteData = null;
		while (resultSet.next()) {

			quoteData = new QuoteData();
			quoteData.setId(resultSet.getInt("id"));
			quoteData.setName(resultSet.getString("name"));
			quoteData.setEmail(resultSet.getString("email"));
			quoteData.setCountry(resultSet.getString("country"));
			quoteData.setSeats(resultSet.getString("seats"));
			quoteData.setApi(resultSet.getString("api"));
			quoteData.setComments(resultSet.getString("comments"));
			quoteData.setProduct(resultSet.getString("product"));
			String status = resultSet.getString("status");
			quoteData.setStatus(Status.lineantValueOf(status));
			quoteData.setPhoneNum(resultSet.getString("phone_num"));
		}
		return quoteData;

	}
	
	
	
	
	//UPDATE 
	
	private static String UPDATE_STATUS_SQL_BY_ID = "update quote set status = ? where id = ?";

	/**
	 * Returns the number of rows changed: 1 when the id exists, 0 when it does not.
	 */
	public int updateStatusById(String status, int id) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn
						.prepareStatement(UPDATE_STATUS_SQL_BY_ID)) {

			// These checks run inside the try. A failed check is therefore caught, logged and
			// rethrown with the generic "couldn't update" message, and the connection is opened
			// before the check.
			if ( id <= 0 ) {
				throw new IllegalStateException("Id isn't valid!");
			}

			if (!StringUtil.isValid(status)) {
				throw new IllegalStateException("Status isn't valid!");
			}
			

			statement.setString(1, status);
			statement.setInt(2, id);
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update quote data");
		}
	}
	
	
	// delete
	private static String DELETE_ALL_QUOTE_SQL = "DELETE FROM quote";
	
	public void delete() {
		// The call's result is unused, so only an exception from it stops the DELETE of every
		// quote row.
		DBDeleteUtil.canDelete();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn
						.prepareStatement(DELETE_ALL_QUOTE_SQL);) {
			
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete quote data: "
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete quote data");
		}
	}

	
}
