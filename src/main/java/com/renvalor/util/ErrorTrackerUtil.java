/*
 * Writes one error log line naming the product, file path and message. A Throwable raised while
 * building or writing that line is caught and logged separately instead of reaching the caller.
 */
package com.renvalor.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible to track errors by logging them together with the product and the file they occurred in.
 *
 */
public class ErrorTrackerUtil {

    private static final Logger s_logger = LogManager.getLogger(ErrorTrackerUtil.class);

    public static void trackError(String errorMsg, String filePath, App product) {
        try {
            // String concatenation prints null arguments as "null", so a missing product or path
            // still yields a line.
            s_logger.error("Error in " + product + ", file: " + filePath + ", error: " + errorMsg);
        } catch (Throwable e) {
            s_logger.error("Failed to track the error, because: " + ExceptionUtil.getDetails(e));
        }
    }

}
