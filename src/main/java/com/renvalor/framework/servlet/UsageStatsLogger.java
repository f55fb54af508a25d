/*
 * Static helpers that write fixed info-level messages through one shared logger for login failure,
 * unauthorized access, sign-in, file upload, file processing failure and downloads.
 */
package com.renvalor.framework.servlet;

import com.renvalor.ycrash.entity.YCrashDataType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UsageStatsLogger {
	public static final Logger s_logger = LogManager.getLogger(UsageStatsLogger.class);
	
	public static void loginFailed() {
		s_logger.info("User's login attempt failed");
	}
	
	public static void logUnauthorizedAccess(String loggedInUser) {
		s_logger.info("User " + loggedInUser + " is not authorized to access the resource.");
	}
	
	public static void logAuthenticatedUser(String emailID) {
		s_logger.info("signed in");
	}
	
	public static void logFileUpload(String filePath) {
		s_logger.info(filePath + " file upload completed");
	}
	
	public static void logFileProcessingFailed(String filePath) {
		s_logger.info(filePath + " failed to process the file");
	}

	/**
	 * The message pairs the data type's text with the client IP address.
	 */
	public static void fileDownloaded(YCrashDataType ycDataType, String ipAddress) {
		s_logger.info(ycDataType.getText() + " downloaded to user's machine: " + ipAddress);
	}

}
