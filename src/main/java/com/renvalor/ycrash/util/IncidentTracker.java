/*
 * Keeps a running incident count per storage directory in a file holding one Base64-encoded IC=n
 * line, and returns the new count on each call. getIC resolves the org's RCA storage directory,
 * reads and increments the stored value, then writes it back. If the directory is absent, the
 * count starts at 1. If the file cannot be read or parsed, a count is rebuilt from the dashboard
 * calendar for the year and month taken from the last two path segments. Any other failure is
 * logged, and the method returns whatever IC held at that point.
 */
package com.renvalor.ycrash.util;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.storage.StorageHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncidentTracker {

    private static final Logger s_logger = LogManager.getLogger(IncidentTracker.class);

    /**
     * This method is to get the total Incident(ycrash uploaded data) count.
     */
    public static int getIC(HttpServletRequest request) {
        int IC = 0;
        Org org = CloudUtil.getOrg(request);
        try {
            StoreMan storeMan = new StoreMan(org);
            String storageDir = storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString();
            String storagePath = storageDir + storeMan.separator() + "incident-tracker.txt";
            StorageHandler storage = storeMan.getStorageHandler();

            if (storage.doesFolderExist(storageDir)) {
                try {
                    s_logger.info("Reading from Storage Path: " + storagePath);
                    List<String> content = storeMan.read(storagePath);
                    s_logger.info("Content: " + content);
                    String decodedIC = CodecUtil.base64Decode(content.get(0));
                    // The stored line decodes to IC=n, and the part after = plus one becomes the
                    // count. For example, IC=4 returns 5 and stores IC=5.
                    IC = Integer.parseInt(decodedIC.split("=")[1]) + 1;
                    storeMan.create(storagePath, Arrays.asList(CodecUtil.base64Encode("IC=" + IC)));
                } catch (Exception e) {
                    s_logger.error("Failed to read the incident-tracker file: " + ExceptionUtil.getDetails(e));
                    // Rebuild the count from the dashboard calendar of the year/month in the storage path
                    String[] tokens;
                    try {
                        // A separator that is a lone backslash is an invalid regex and makes split
                        // throw PatternSyntaxException. Doubling it matches a literal backslash.
                        tokens = storageDir.split(storeMan.separator());
                    } catch(PatternSyntaxException exe) {
                        tokens  = storageDir.split(storeMan.separator()+storeMan.separator());
                    }

                    // Expects the directory to end in year then month segments. A non-numeric or
                    // missing tail throws here, and the outer handler catches it.
                    YearMonth ym = new YearMonth(Integer.parseInt(tokens[tokens.length - 2]), Integer.parseInt(tokens[tokens.length - 1]));
                    String ou = storeMan.defaultOU(CloudUtil.getOrg(request));
                    Map<String, List<Incident>> incidents = DashboardCalendarBuilder.process(org, ou, ym, "", "calendar");
                    for (Map.Entry<String, List<Incident>> incident : incidents.entrySet()) {
                        IC = incident.getValue().size();
                    }
                    // The old file is removed before the rebuilt value is written. The
                    // pre-increment makes the stored and returned count one more than the
                    // calendar-derived value.
                    storeMan.delete(storagePath);
                    storeMan.create(storagePath, Arrays.asList(CodecUtil.base64Encode("IC=" + (++IC))));
                }
            } else {
                // No directory yet, so IC goes from 0 to 1 and the file is created holding the
                // Base64 form of IC=1.
                storeMan.create(storagePath, Arrays.asList(CodecUtil.base64Encode("IC=" + (++IC))));
            }

        } catch(Exception e) {
            s_logger.error("Failed to get the IC: " + ExceptionUtil.getDetails(e));
        }
        return IC;
    }
}
