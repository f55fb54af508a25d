package com.renvalor.framework.connector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The default settings reach the local database with the schema loaded.
 */
class JDBCConnectorTest {

	@Test
	void reachesSchemaTables() throws Exception {
		try (Connection connection = JDBCConnector.getConnection();
				ResultSet tables = connection.getMetaData().getTables("renvalor", null, "gc_report", null)) {
			assertTrue(tables.next());
		}
	}
}
