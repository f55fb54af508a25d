/*
 * Opens a fresh JDBC connection through DriverManager on every call, with no pooling.
 */
package com.renvalor.framework.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Hands out database connections; every caller closes the one it gets.
 * Settings: -Djdbc.url (default jdbc:mariadb://localhost:3306/renvalor), -Djdbc.user (default root)
 * and -Djdbc.password (default empty).
 */
public class JDBCConnector {

	public static final String DEFAULT_URL = "jdbc:mariadb://localhost:3306/renvalor";

	/**
	 * @return a new connection to the configured database.
	 */
	public static Connection getConnection() throws SQLException {
		// The system properties are read on each call, so a System.setProperty change applies to
		// the next connection; a driver for the URL must be on the classpath.
		return DriverManager.getConnection(System.getProperty("jdbc.url", DEFAULT_URL),
				System.getProperty("jdbc.user", "root"), System.getProperty("jdbc.password", ""));
	}
}
