/*
 * Clears all of yc_tag_entity with one DELETE that has no WHERE clause. It first calls
 * DBDeleteUtil.canDelete, then opens a JDBC connection that try-with-resources closes when done.
 */
package com.renvalor.ycanswers.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagEntityDAO {
	public static final Logger s_logger = LogManager.getLogger(TagEntityDAO.class);
	
	private static String DELETE_ALL_TAG_ENTITY_SQL = "DELETE FROM yc_tag_entity";

	public void deleteAll() {
		DBDeleteUtil.canDelete();
		
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_TAG_ENTITY_SQL)) {
			statement.execute();
		} catch (Exception e) {
			// Any exception from connecting, preparing or executing is logged with its details. It
			// is then rethrown as an IllegalStateException with a fixed message.
			s_logger.error("Failed to delete tag entity data: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete tag entity data");
		}
	}
}
