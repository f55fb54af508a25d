/*
 * Appends a device entry to a storage path and extracts the day field from a dash-separated
 * timestamp.
 */
package com.renvalor.ycrash.util;

import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttendanceRegistryUtil {

    private static final Logger s_logger = LogManager.getLogger(AttendanceRegistryUtil.class);

    /**
     * Holds the class lock for the whole append, so concurrent callers in one JVM write one at a
     * time. Only device is written, as a single line.
     */
    public static synchronized void writeToAttendanceRegistry(StoreMan storeMan, String storagePath, String device, String timeStamp, String isM3Mode) {
        s_logger.info("writing in to " + storagePath + ", list: " + device);
        storeMan.createOrAppend(storagePath, Arrays.asList(device));
    }

    public static String getDay(String timeStamp) {
        // Takes the text before T, then its third dash-separated part, so "A-B-C" followed by T
        // gives "C". With fewer than three parts, the index throws ArrayIndexOutOfBoundsException.
        return timeStamp.split("T")[0].split("-")[2];
    }
}
