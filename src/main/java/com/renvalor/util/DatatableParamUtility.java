/*
 * Serves DataTables server-side pagination for upload history tables. getParams turns the JSON
 * POST body into a DataTableEntity. selectAllRecords loads a user's unfiltered rows through the
 * DAO that the entity's module resolves to. selectAllFilteredRecords builds a SQL string with
 * optional search, sort and LIMIT clauses and passes it to ServerSidePaginationDAO. The remaining
 * static builders turn one report row's values into the HTML or plain strings shown in each table
 * cell. Most of them catch every exception, log it and fall back to UploadHistoryHTMLBuilder.NA or
 * an "Unable to certify" marker, so one bad value yields a placeholder cell instead of an
 * exception.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.renvalor.common.dao.ServerSidePaginationDAO;
import com.renvalor.common.dashboard.UploadHistoryHTMLBuilder;
import com.renvalor.common.entity.Columns;
import com.renvalor.common.entity.DataTableEntity;
import com.renvalor.common.entity.Order;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.framework.entity.ReportStatus;

import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility used to parse the POST data params for DataTables server-side pagination
 *
 */
public class DatatableParamUtility {

    private static final Logger s_logger = LogManager.getLogger(DatatableParamUtility.class);

    /**
     * Only assigned in getParams, on an instance local to that call.
     */
    private HttpServletRequest request = null;

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Reads the JSON POST body sent by DataTables and maps it to a DataTableEntity
     * @param request
     * @return
     */
    public static DataTableEntity getParams(HttpServletRequest request) {

        DatatableParamUtility datatableParamUtility = new DatatableParamUtility();
        // Kept as the return value when reading or parsing throws, so that failure gives an empty
        // entity rather than an exception.
        DataTableEntity dataTableEntity = new DataTableEntity();
        Gson gson = new Gson();

        try {

            datatableParamUtility.setRequest(request);


            BufferedReader reader = request.getReader();
            String line = null;
            StringBuilder data = new StringBuilder();

            // Lines are appended with no separator; JSON does not depend on line breaks, so the
            // joined text parses the same.
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }

            dataTableEntity = gson.fromJson(data.toString(), DataTableEntity.class);

        } catch (Exception e) {
            s_logger.error("Failed to map the datatable param - " + ExceptionUtil.getDetails(e));
        }

        return dataTableEntity;

    }

    /**
     * Gets all records from table filtered by user id
     * @param dataTableEntity
     * @return
     */
    public static List<?> selectAllRecords(DataTableEntity dataTableEntity) {
        List<?> list = new ArrayList<Object>();

        try {

            // The module's returnType decides which DAO serves the table. The checks are
            // independent ifs, and when none matches the empty list above is returned.
            Object obj = dataTableEntity.getModule().returnType();

            if(obj instanceof GCReportDAO) {
                list = new GCReportDAO().selectAllReportsByTypeActive(dataTableEntity.getUserId(), dataTableEntity.getReportType());
            }

            if(obj instanceof FTReportDAO) {
                list = new FTReportDAO().selectAllReportsByTypeActive(dataTableEntity.getUserId(), dataTableEntity.getReportType());
            }

            if(obj instanceof GCBillDAO) {
                // Bill rows are selected by the app's string form instead of by report type.
                list = new GCBillDAO().selectByProductType(dataTableEntity.getUserId(), dataTableEntity.getApp().toString());
            }

        } catch (Exception e) {
            s_logger.error("Failed to calculate recordsTotal property for server-side pagination - " + ExceptionUtil.getDetails(e));
        }

        return list;
    }

    /**
     * Gets records from params
     * @param dataTableEntity
     * @return
     */
    public static List<?> selectAllFilteredRecords(DataTableEntity dataTableEntity) {

        List<?> list = new ArrayList<Object>();

        try {

            // Build query with params SELECT * FROM (table_name) LIMIT (start, lentgh)

            // check what table to select
            // SELECT * FROM (gc_user_report) AS (gc_user_report);

            // ORDER BY (name(column) of the table) DIR ("asc" or "desc");
            // SELECT * FROM gc_user_report AS gc_user_report ORDER BY status DESC;

            // Limit start, length
            // SELECT * FROM gc_user_report AS gc_user_report ORDER BY status DESC LIMIT 10, 20;

            StringBuilder query = new StringBuilder();
            // Only the first order entry is used. Its column index selects a name from the columns
            // list: with orders[0] = {column: 2, dir: "desc"} and columns[2].name = "status", the
            // query ends in "ORDER BY status desc".
            String tableName = dataTableEntity.getModule().getTableName();
            String searchText = dataTableEntity.getSearch().getValue();
            String orderDir = dataTableEntity.getOrders().get(0).getDir();
            int orderColumnIndex = dataTableEntity.getOrders().get(0).getColumn();
            String orderColumnName = dataTableEntity.getColumns().get(orderColumnIndex).getName();

            // The inner subquery keeps only this user's rows and is aliased back to the table
            // name, so the search and ORDER BY column names still resolve. For table
            // gc_user_report and user 7 this gives "SELECT * FROM (SELECT * FROM gc_user_report
            // WHERE user_id = 7) AS gc_user_report ". The trailing space lets the next clause
            // append directly.
            query.append("SELECT * FROM ").append("(SELECT * FROM ").append(tableName).append(" WHERE ").append("user_id = ").append(dataTableEntity.getUserId()).append(") AS ").append(tableName).append(" ");

            // A blank search adds no WHERE at all. getSearchQuery's text ends in a space, so ORDER
            // BY can follow it directly.
            if(StringUtil.isValid(searchText)) {
                String searchQuery = getSearchQuery(searchText, dataTableEntity);
                query.append("WHERE ").append(searchQuery);
            }

            // column name and direction come from the client, so only plain identifiers and asc/desc are accepted
            if(StringUtil.isValid(orderColumnName) && StringUtil.isValid(orderDir)
                    && orderColumnName.matches("\\w+")
                    && ("asc".equalsIgnoreCase(orderDir) || "desc".equalsIgnoreCase(orderDir))) {
                query.append("ORDER BY ").append(orderColumnName).append(" ").append(orderDir);
            }

            // A length of zero or below, such as the -1 DataTables sends for "All", leaves out
            // LIMIT so every row is returned. With start 10 and length 20 the clause is " LIMIT
            // 10, 20": skip 10 rows and return up to 20.
            if(dataTableEntity.getLength() > 0) {
                query.append(" LIMIT ").append(dataTableEntity.getStart()).append(", ").append(dataTableEntity.getLength());
            }

            String queryStr = query.toString();
            s_logger.info("Server Side pagination query for user " + dataTableEntity.getUserId() + ", query - " + queryStr);

            // call the ServerSidePagination to get records
            list = new ServerSidePaginationDAO().selectFilteredRecords(queryStr, dataTableEntity.getModule());

            // On any exception, including an empty orders list or an out-of-range column index,
            // the empty list is returned instead.
            return list;

        } catch (Exception e) {
            s_logger.error("Failed to get the recordsFiltered for server-side pagination - " + ExceptionUtil.getDetails(e));
        }

        return list;
    }

    /**
     * Build the search queries on different columns
     * @param searchText
     * @return
     */
    public static String getSearchQuery(String searchText, DataTableEntity dataTableEntity) {

        StringBuilder builder = new StringBuilder();

        try {

            // escape characters that would end the quoted LIKE pattern
            if(searchText != null) {
                // Backslashes are doubled before quotes are escaped, so the backslash added before
                // each quote is not doubled again. Input a"b becomes a\"b inside the double-quoted
                // LIKE pattern.
                searchText = searchText.replace("\\", "\\\\").replace("\"", "\\\"");
            }

            Object obj = dataTableEntity.getModule().returnType();

            if(obj instanceof GCReportDAO) {

                // Each searchable column gets its own LIKE "%text%" test, joined by OR. A row
                // matches if the text appears anywhere in any of these columns.
                builder.append("uploaded_date LIKE \"%").append(searchText).append("%\" ")
                        .append("OR throughput LIKE \"%").append(searchText).append("%\" ")
                        .append("OR max_pause_time LIKE \"%").append(searchText).append("%\" ")
                        .append("OR status LIKE \"%").append(searchText).append("%\" ")
                        .append("OR o_file_name LIKE \"%").append(searchText).append("%\" ");

                // WEB tables also search avg_pause_time, and API tables also search origin. These
                // match the extra columns those tables display.
                if(ReportType.WEB.equals(dataTableEntity.getReportType())) {
                    builder.append("OR avg_pause_time LIKE \"%").append(searchText).append("%\" ");
                }
                else if(ReportType.API.equals(dataTableEntity.getReportType())) {
                    builder.append("OR origin LIKE \"%").append(searchText).append("%\" ");
                }


                return builder.toString();

            }

            // The FT and bill branches append nothing, so for those modules the returned string is
            // empty.
            if(obj instanceof FTReportDAO) {

                if(ReportType.WEB.equals(dataTableEntity.getReportType())) {
                    // add queries for FT WEB report table
                }

                if(ReportType.API.equals(dataTableEntity.getReportType())) {
                    // add queries for FT API report table
                }

            }

            if(obj instanceof GCBillDAO) {
                // add search queries for GC bill table
            }


        } catch (Exception e) {
            s_logger.error("Failed to build search query for server-side pagination - " + ExceptionUtil.getDetails(e));
        }


        return builder.toString();

    }

    /**
     * Computes the UploadDate to show in Upload report table
     *
     * @param date
     * @return
     */
    public static String computeDate(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The output
        // has minute precision on a 24-hour clock.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            return formatter.format(date);
        } catch (Exception e) {
            s_logger.error("Failed to build the fileds for the GC report table - " + ExceptionUtil.getDetails(e));
        }

        return UploadHistoryHTMLBuilder.NA;
    }


    // TOOLTIP
    public static String START_TOOLTIP = "<span data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" data-container=\"body\" title=\"@{title}\">";
    /**
     * Closes the span opened by START_TOOLTIP. Its "@{title}" placeholder is filled from the
     * "title" key that the builders put in their input map.
     */
    public static String END_TOOLTIP = "</span>";


    /**
     * Builds the fileName field to display in Upload report table
     *
     * @param fileName
     * @return
     */
    public static String buildFileName(String fileName, String filePath, ReportType reportType) {
        DatatableParamUtility datatableParamUtility = new DatatableParamUtility();
        StringBuilder builder = new StringBuilder();
        // The visible name is cut to 30 characters, or 25 for API rows, while the tooltip keeps
        // the full name.
        int length = 30;
        try {
            if(!StringUtil.isValid(fileName)) return UploadHistoryHTMLBuilder.NA;

            String shareURL = MyGCReportURLGeneratorServlet.generateArchivedDirShareableLink(datatableParamUtility.getRequest(), filePath);
            if(ReportType.API.equals(reportType)) {
                // API rows get their share link passed through shareURLSuffix. buildStatus does
                // the same, so both cells link to the same address.
                shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
                length = 25;
            }

            Map<String, Object> inputMap = new HashMap<String, Object>();
            // The name is HTML-encoded both for the tooltip title and for the link text.
            inputMap.put("title", SecurityUtil.forHtmlContent(fileName));

            builder.append(TextBuilder.buildText(START_TOOLTIP, inputMap))
                    .append("<a href=\"").append(shareURL).append("\" class=\"report-name\" target=\"_blank\"><u>").append(SecurityUtil.forHtmlContent(StringUtil.trim(fileName, length))).append("</u></a>").append(END_TOOLTIP);

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build the field fileName for GC report table - " + ExceptionUtil.getDetails(e));
        }

        return UploadHistoryHTMLBuilder.NA;
    }

    /**
     * Buils the 'Origin of the uploaded report', used only for API upload
     *
     * @param origin
     * @return
     */
    public static String buildOrigin(String origin) {
        StringBuilder builder = new StringBuilder();
        try {
            if(!StringUtil.isValid(origin)) return UploadHistoryHTMLBuilder.NA;

            Map<String, Object> inputMap = new HashMap<String, Object>();
            // Unlike the file name, the origin is shown untrimmed, both in the tooltip and as the
            // cell text.
            inputMap.put("title", SecurityUtil.forHtmlContent(origin));

            builder.append(TextBuilder.buildText(START_TOOLTIP, inputMap))
                    .append(SecurityUtil.forHtmlContent(origin))
                    .append(END_TOOLTIP);

            return builder.toString();

        } catch (Exception e) {
            s_logger.error("Failed to build the field origin for GC report table - " + ExceptionUtil.getDetails(e));
        }
        return UploadHistoryHTMLBuilder.NA;
    }

    /**
     * Builds the Throughput for the Upload Report table
     *
     * @param throughput
     * @return
     */
    public static String buildThroughput(float throughput) {
        try {
            // Uses Java's float-to-string form, so 99.5f gives "99.5%".
            return throughput + "%";
        } catch (Exception e) {
            s_logger.error("Failed to build the field throughput for GC report table - " + ExceptionUtil.getDetails(e));
        }

        return UploadHistoryHTMLBuilder.NA;
    }

    /**
     * Builds avgPauseTime field
     *
     * @param avgPauseTime
     * @return
     */
    public static String buildAvgPauseTime(float avgPauseTime) {
        try {
            // The float pause value is handed unchanged to DataFormatter.prettyTime for display.
            return DataFormatter.prettyTime(avgPauseTime);
        } catch (Exception e) {
            s_logger.error("Failed to build the field avg pause time for GC report table - " + ExceptionUtil.getDetails(e));
        }

        return UploadHistoryHTMLBuilder.NA;
    }

    /**
     * Builds maxPause field
     *
     * @param maxPauseTime
     * @return
     */
    public static String buildMaxPauseTime(float maxPauseTime) {
        try {
            return DataFormatter.prettyTime(maxPauseTime);
        } catch (Exception e) {
            s_logger.error("Failed to build the field max pause time for GC report table - " + ExceptionUtil.getDetails(e));
        }

        return UploadHistoryHTMLBuilder.NA;
    }

    /**
     * Builds status of the uploaded report
     *
     * @param reportStatus
     * @return
     */
    public static String buildStatus(ReportStatus reportStatus, String filePath, ReportType reportType, List<GCProblemType> gcProblem) {
        DatatableParamUtility datatableParamUtility = new DatatableParamUtility();

        try {
            String shareURL = MyGCReportURLGeneratorServlet.generateArchivedDirShareableLink(datatableParamUtility.getRequest(), filePath);
            // if request from API, then append default token
            if(ReportType.API.equals(reportType)) {
                shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
            }

            // Each known status maps to its own icon and tooltip, all linking to the report. The
            // default has no link and shows "Unable to certify", the same markup as the fallback
            // after the catch.
            switch (reportStatus) {
                case GOOD : return "<a href=\"" + shareURL + "\" target=\"_blank\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"No problems detected\">" + "<i class=\"fa fa-check-circle upload-tbl-icon\"></i></a>";
                // The tooltip count is the list size, so 3 problems give "3 GC problems detected".
                case DETECTED_PROBLEMS : int count = gcProblem.size();
                    return "<a href=\"" + shareURL + "\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"" + count + " GC problems detected\">" + "<i class=\"fa fa-exclamation-circle upload-tbl-icon\"></i></a>";
                case SHORT_DURATION : return "<a href=\"" + shareURL
                        + "\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Too short duration, unable to certify\">" + "<i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
                case FAILED_TO_PARSE : return "<a href=\"" + shareURL + "\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Failed to parse\">" + "<i class=\"fa fa-times-circle upload-tbl-icon\"></i></a>";
                default :     return "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Unable to certify\">" + "<i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
            }
        } catch (Exception e) {
            s_logger.error("Failed to build the field fileName for GC report table - " + ExceptionUtil.getDetails(e));
        }
        return "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Unable to certify\">" + "<i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
    }

    /**
     * Builds the checkbox
     *
     * @param reportId
     * @return
     */
    public static String buildCheckbox(int reportId) {
        StringBuilder builder = new StringBuilder();

        try {
            // The report id only goes into the value attribute.
            builder.append("<div class=\"checkbox\">")
                    .append("<label class=\"font-14 m-t-5\">")
                    .append("<input type=\"checkbox\" name=\"optionsCheckboxes\" id=\"checkAll\" class=\"check\" autocomplete=\"off\" value=\"" + String.valueOf(reportId) + "\">")
                    .append("<span class=\"cr\"><i class=\"cr-icon glyphicon glyphicon-ok\"></i></span>")
                    .append("</label>")
                    .append("</div>");

        } catch (Exception e) {
            s_logger.error("Failed to build the field checkbox for GC report table - " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Builds the delete button
     *
     * @param reportId
     * @param counter
     * @return
     */
    public static String buildDeleteBttn(int reportId, int counter) {
        StringBuilder builder = new StringBuilder();
        try {
            // The counter makes each row's anchor id distinct, so counter 4 gives
            // gc_delete_report4. The report id is passed as a quoted string to deleteSingleReport.
            builder.append("<a href=\"#\" id=\"gc_delete_report")
                    .append(counter).append("\" onclick=\"deleteSingleReport('").append(String.valueOf(reportId)).append("')\">")
                    .append("<i class=\"fa fa-trash-o upload-tbl-icon\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Delete Report\"></i>")
                    .append("</a>");
        } catch (Exception e) {
            s_logger.error("Failed to build the field delete button for GC report table - " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }


    /**
     * Mirrors buildStatus's tooltip wording with the spaces removed, giving a plain string for
     * sorting by status. For example, 2 problems give "2GCproblemsdetected".
     */
    public static String getDataOrderStatus(ReportStatus reportStatus, List<GCProblemType> problems) {
        try {
            switch (reportStatus) {
                case GOOD : return "Noproblemsdetected";
                case DETECTED_PROBLEMS : return problems.size() + "GCproblemsdetected";
                case SHORT_DURATION : return "Tooshortduration,unabletocertify";
                case FAILED_TO_PARSE : return "Failedtoparse";
                default : return "Unabletocertify";
            }
        } catch (Exception e) {
            s_logger.error("Failed to get status for sort: " + ExceptionUtil.getDetails(e));
        }

        return "Unabletocertify";
    }

}
