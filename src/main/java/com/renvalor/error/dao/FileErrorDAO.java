/*
 * Inserts one row per call into the errors table, holding a message, a file path and a product.
 * Each call opens its own connection.
 */
package com.renvalor.error.dao;

import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class FileErrorDAO {
	
	private static String INSERT_ERROR_SQL = "INSERT INTO errors (error_msg, file_path, product) VALUES (?, ?, ?)";
	
	public void insert(String errorMsg, String filePath, String product){
		// Try-with-resources closes the statement, then the connection, even when execute throws.
		try(
			   Connection cxn = JDBCConnector.getConnection();
			   PreparedStatement statement = cxn.prepareStatement(INSERT_ERROR_SQL);
			){
				statement.setString(1,errorMsg);
				statement.setString(2,filePath);
				statement.setString(3,product);
				statement.execute();
			    }catch (Exception e){
			    	// Any failure surfaces to the caller as an unchecked exception, including
			    	// failing to get a connection.
			    	throw new IllegalStateException("Sorry, couldn't save the review");		    	
			    } 
	}

}
