/*
 * Lists the distinct host names found in attendance registry files stored under the organisation's
 * default folder for a date range. analyze takes the start and end dates from the "hosts" object
 * of the JSON payload and checks them with validateInputs. It then asks StoreMan for the per-date
 * folder paths and collects the matching files from the folders that exist. Every line of those
 * files goes into one set, which comes back as a JSON string whose hostsResult field holds either
 * a hosts array or a plain message.
 */
package com.renvalor.ycrash.api;

import com.renvalor.entity.Org;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This servlet will return the available servers from the attendance logs
 *
 */
public class YCHostsAPIServlet extends BaseAPIServlet{

    private static final String HOSTS = "hosts";
    private static final String HOSTS_RESULT = "hostsResult";
    private static final String ERROR_MESSAGE = "No Hosts Found!";

    @Override
    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
        Org org = CloudUtil.getOrg(request);
        StoreMan storeMan = StoreMan.getInstance(request);
        // The payload must carry a "hosts" object, because the cast fails on any other value; get
        // and getString throw when a key is absent.
        JSONObject payload = (JSONObject) YCSearchAPIServlet.getJSONPayload(dumpLines).get(HOSTS);
        String startDate = payload.getString("startDate");
        String endDate = payload.getString("endDate");
        // The dates are validated before any storage path is built, so a bad date reaches the
        // caller as an exception with a readable message.
        validateInputs(startDate, endDate);
        List<String> filePaths = storeMan.getFilePaths(storeMan.rootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startDate, endDate);
        List<String> attendanceFiles = new ArrayList<>();
        // StoreMan supplies one candidate path per date in the range, and a path may not exist yet
        // for a day with no data.
        for (String storagePath : filePaths) {
            // if it doesn't exist, do nothing
            if (! storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                continue;
            }
            // Only files that filterFilesByPrefix matches against the attendance-registry marker
            // are kept; each file holds one host entry per line.
            List<String> attendanceFilesPerDate = storeMan.filterFilesByPrefix(storagePath, "-attendance-registry.txt");
            attendanceFiles.addAll(attendanceFilesPerDate);
        }
        // A set drops duplicates across files and days, so a host seen on five dates is listed
        // once, in no fixed order.
        Set<String> hosts = new HashSet<>();
        for(String attendanceFile : attendanceFiles){
            hosts.addAll(storeMan.read(attendanceFile));
        }
        JSONObject hostsResult = new JSONObject();
        // When nothing is found, hostsResult is a string rather than an object: {"hostsResult":"No
        // Hosts Found!"} versus {"hostsResult":{"hosts":["a","b"]}}, so clients must check the
        // type.
        if (hosts == null || hosts.isEmpty()) {
            return hostsResult.put(HOSTS_RESULT, ERROR_MESSAGE).toString();
        }
        JSONArray hostsArray = new JSONArray(hosts);
        hostsResult.put(HOSTS_RESULT, new JSONObject().put(HOSTS, hostsArray));
        return hostsResult.toString();
    }
    /**
     * The checks run in a fixed order: both dates missing, then each one missing, then format.
     * LocalDate.parse accepts only the ISO yyyy-MM-dd form, so a value like dd/MM/yyyy is rejected
     * with the matching message.
     */
    public static void validateInputs(String startDate, String endDate) throws Exception {
        if (! (StringUtil.isValid(startDate) || StringUtil.isValid(endDate))) {
            throw new Exception("Start and end dates are missing! Please enter the dates.");
        }
        if (! StringUtil.isValid(startDate)) {
            throw new Exception("Start date is missing! Please enter start date.");
        }
        if (! StringUtil.isValid(endDate)) {
            throw new Exception("End date is missing! Please enter end date.");
        }
        try {
            LocalDate.parse(startDate);
        } catch (Exception e) {
            throw new Exception("Unsupported start date format! Please enter the yyyy-MM-dd in this format");
        }
        try {
            LocalDate.parse(endDate);
        } catch (Exception e) {
            throw new Exception("Unsupported end date format! Please enter the yyyy-MM-dd in this format");
        }
    }

    @Override
    public String getDefaultBucketName(Org org) {
        return null;
    }

    /**
     * The request body is read fully into memory, which is what hands analyze its dumpLines for
     * parsing the JSON payload.
     */
    @Override
    protected PayloadReaderOne.Mode readMode() {
        return PayloadReaderOne.Mode.READ_TO_MEMORY;
    }

    @Override
    public boolean canUploadToS3() {
        return Boolean.FALSE;
    }

    @Override
    public String getXMLRootElement() {
        return null;
    }
}
