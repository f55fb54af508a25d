/*
 * Lets table-emptying deletes run only under a test; outside one it logs and throws rather than
 * returning false.
 */
package com.renvalor.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Guards the DAO methods that empty whole tables. The DAOs ignore the return value, so the guard
 * stops a delete by throwing.
 */
public class DBDeleteUtil {

	private final static Logger s_logger = LogManager.getLogger(DBDeleteUtil.class);

	/**
	 * @return true when running under a test (TContext.isTest()).
	 * @throws IllegalStateException otherwise, so that the delete does not run.
	 */
	public static boolean canDelete() {
		if (TContext.isTest()) {
			return true;
		}
		// The exception is built before it is thrown so the log line carries its stack trace,
		// showing which caller attempted the delete.
		IllegalStateException e = new IllegalStateException("Deleting all rows is allowed only in tests");
		s_logger.error("Refused to delete all rows: " + ExceptionUtil.getDetails(e));
		throw e;
	}
}
