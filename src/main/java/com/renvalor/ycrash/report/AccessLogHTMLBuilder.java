/*
 * Renders parts of an access-log analysis as HTML table rows and CanvasJS script for a report
 * page. The build*HTMLContent methods each pull one table from the result's
 * AccessLogAnalysisResult. Transaction, static and error tables share buildTableRows, which writes
 * counts, min/avg/max times and a per-row status pie chart from buildStatusChart. The visitors
 * table turns each stored offset into a zone name through getCountry. Keys from the log pass
 * through escapeHtml or escapeJs before entering markup or script.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogTable;
import com.renvalor.ycrash.entity.accesslog.analysis.VistorsTable;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccessLogHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(AccessLogHTMLBuilder.class);

    /**
     * Spans four columns to match the four cells buildTableRows writes per row.
     */
    public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"4\">No Data Found</td></tr>";
    public static final String ROW_START = "<tr>";
    public static final String ROW_END = "</tr>";
    public static final String CELL_START = "<td>";
    public static final String CELL_END = "</td>";
    public static final String HYPHEN = "-";

    /**
     * Returns 0 when the result or its analysis is null, because the NullPointerException is
     * caught and logged; the other count getters below follow the same pattern.
     */
    public static int getTotalTransactions(YCrashResult result) {
        try{
            return result.getAccessLogAnalysisResult().getTotalRequests();
        } catch (Exception ex){
            s_logger.error("Failed to build access log transaction table HTML content: "+ExceptionUtil.getDetails(ex));
        }
        return 0;
    }

    public static int getTotalStaticRequests(YCrashResult result) {
        try{
            return result.getAccessLogAnalysisResult().getStaticRequests();
        } catch (Exception ex){
            s_logger.error("Failed to build access log transaction table HTML content: "+ExceptionUtil.getDetails(ex));
        }
        return 0;
    }

    public static int getTotalErrorsRequest(YCrashResult result) {
        try{
            return result.getAccessLogAnalysisResult().getFailedRequests();
        } catch (Exception ex){
            s_logger.error("Failed to build access log transaction table HTML content: "+ExceptionUtil.getDetails(ex));
        }
        return 0;
    }

    public static int getTotalVisitors(YCrashResult result) {
        try{
            return result.getAccessLogAnalysisResult().getTotalVisitors();
        } catch (Exception ex){
            s_logger.error("Failed to build access log transaction table HTML content: "+ExceptionUtil.getDetails(ex));
        }
        return 0;
    }

    /**
     * Returns FALSE only when all four tables are present and empty. A null result, analysis or
     * table raises an exception that is logged and leads to TRUE.
     */
    public static Boolean isValid(YCrashResult result) {
        try{
            if(result.getAccessLogAnalysisResult().getErrorsTable().isEmpty() &&
                    result.getAccessLogAnalysisResult().getStaticTable().isEmpty() &&
                    result.getAccessLogAnalysisResult().getTransTable().isEmpty() &&
                    result.getAccessLogAnalysisResult().getVistorsTable().isEmpty())
                return Boolean.FALSE;
        } catch (Exception ex){
            s_logger.error("Failed to build access log transaction table HTML content: "+ExceptionUtil.getDetails(ex));
        }
        return Boolean.TRUE;
    }


    /**
     * Returns row markup for the transactions table, or the no-data row when the result, its
     * analysis or the table is null, or on any exception.
     */
    public static String buildTransactionsHTMLContent(YCrashResult result){
        try{
            if(result == null){
                return NO_DATA_FOUND_ROW;
            }
            StringBuilder builder = new StringBuilder();
            AccessLogAnalysisResult accessLogResult = result.getAccessLogAnalysisResult();
            // An empty transaction table passes this check; buildTableRows then writes the same
            // no-data row.
            if (accessLogResult == null || accessLogResult.getTransTable() == null){
                return NO_DATA_FOUND_ROW;
            }
            Map<String, AccessLogTable> transactionTable = accessLogResult.getTransTable();

            buildTableRows(transactionTable, builder, "trans");
            return builder.toString();
        } catch (Exception ex){
            s_logger.error("Failed to build access log transaction table HTML content: "+ExceptionUtil.getDetails(ex));
            return NO_DATA_FOUND_ROW;
        }
    }

    public static String buildStaticRequestsHTMLContent(YCrashResult result) {
        try{
            if(result == null){
                return NO_DATA_FOUND_ROW;
            }
            StringBuilder builder = new StringBuilder();
            AccessLogAnalysisResult accessLogResult = result.getAccessLogAnalysisResult();
            // Unlike the transactions builder, an empty static table returns the no-data row here
            // directly.
            if (accessLogResult == null || accessLogResult.getStaticTable() == null || accessLogResult.getStaticTable().isEmpty()){
                return NO_DATA_FOUND_ROW;
            }
            Map<String, AccessLogTable> staticTable = accessLogResult.getStaticTable();

            buildTableRows(staticTable, builder, "static");
            return builder.toString();
        } catch (Exception ex){
            s_logger.error("Failed to build access log static requests table HTML content: "+ExceptionUtil.getDetails(ex));
            return NO_DATA_FOUND_ROW;
        }
    }

    public static String buildVisitorsHTMLContent(YCrashResult result) {
        try{
            if(result == null){
                return NO_DATA_FOUND_ROW;
            }
            StringBuilder builder = new StringBuilder();
            AccessLogAnalysisResult accessLogResult = result.getAccessLogAnalysisResult();
            if (accessLogResult == null || accessLogResult.getVistorsTable() == null || accessLogResult.getVistorsTable().isEmpty()){
                return NO_DATA_FOUND_ROW;
            }
            Map<String, VistorsTable> visitorTable = accessLogResult.getVistorsTable();

            // Each visitor gives three cells: the escaped key, its visit count, and a zone name
            // derived from the stored location offset.
            for(Map.Entry<String, VistorsTable> visitor : visitorTable.entrySet()){
                builder
                        .append(ROW_START)
                        .append(CELL_START).append(escapeHtml(visitor.getKey())).append(CELL_END)
                        .append(CELL_START).append(visitor.getValue().getVisitCount()).append(CELL_END)
                        .append(CELL_START).append(getCountry(visitor.getValue().getLocation())).append(CELL_END)
                        .append(ROW_END)
                ;
            }
            return builder.toString();
        } catch (Exception ex){
            s_logger.error("Failed to build access log visitors table HTML content: "+ExceptionUtil.getDetails(ex));
            return NO_DATA_FOUND_ROW;
        }
    }

    /**
     * Treats code as a UTC offset accepted by ZoneOffset.of, such as +05:30. Returns the
     * alphabetically first zone ID whose offset matches it at the current local date-time. Sorting
     * makes the choice repeatable for a given rule set. Using the current time means
     * daylight-saving zones match only while their offset equals the code.
     */
    public static String getCountry(String code){
        try {
            Set<String> allZones = ZoneId.getAvailableZoneIds();
            LocalDateTime dt = LocalDateTime.now();
            // A code that is not an offset throws here, and the catch turns that into a hyphen.
            ZoneOffset required = ZoneOffset.of(code);
            List<String> zoneList = new ArrayList<>(allZones);
            Collections.sort(zoneList);
            for(String zomeName : zoneList) {
                ZoneId zone = ZoneId.of(zomeName);
                ZonedDateTime zdt = dt.atZone(zone);
                ZoneOffset offset = zdt.getOffset();
                if (offset.getId().equals(required.getId())) {
                    return zomeName;
                }
            }
            return HYPHEN;
        } catch (Exception ex) {
            s_logger.error("Failed to get Zone name: " + ExceptionUtil.getDetails(ex));
            return HYPHEN;
        }
    }


    public static String buildErrorsHTMLContent(YCrashResult result) {
        try{
            if(result == null){
                return NO_DATA_FOUND_ROW;
            }
            StringBuilder builder = new StringBuilder();
            AccessLogAnalysisResult accessLogResult = result.getAccessLogAnalysisResult();
            if (accessLogResult == null){
                return NO_DATA_FOUND_ROW;
            }
            // The errors table is not null-checked here; buildTableRows writes the no-data row for
            // a null or empty map.
            Map<String, AccessLogTable> errorsTable = accessLogResult.getErrorsTable();
            buildTableRows(errorsTable, builder, "error");
            return builder.toString();
        } catch (Exception ex){
            s_logger.error("Failed to build access log errors table content: "+ExceptionUtil.getDetails(ex));
            return NO_DATA_FOUND_ROW;
        }
    }

    /**
     * Writes one four-cell row per map entry, in the map's iteration order: the escaped key, the
     * total count, a nested table of min, average and max time, and a chart cell. Appends to and
     * returns the builder passed in.
     */
    public static StringBuilder buildTableRows(Map<String, AccessLogTable> table, StringBuilder builder, String type) {
        int count = 1;
        if(table != null && table.isEmpty() == false){
            for(Map.Entry<String, AccessLogTable> row : table.entrySet()){
                // The chart id is type plus a 1-based counter, such as trans1 and trans2. It
                // serves as the div id, the JavaScript function name and the chart variable
                // prefix, so type must form a valid identifier and differ between tables on one
                // page.
                String id = type+count;
                builder
                        .append(ROW_START)
                        .append(CELL_START).append(escapeHtml(row.getKey())).append(CELL_END)
                        .append(CELL_START).append(row.getValue().getTotalCount()).append(CELL_END)
                        .append(CELL_START)
                        .append("<table class=\"nested-td-table\">")
                        .append(ROW_START).append(CELL_START).append(row.getValue().getMinTime()).append(CELL_END)
                        .append(CELL_START).append(computeAvgTime(row.getValue().getResponseTimeIntervals())).append(CELL_END)
                        .append(CELL_START).append(row.getValue().getMaxTime()).append(CELL_END)
                        .append(ROW_END)
                        .append("</table>").append(CELL_END)
                        .append(CELL_START)
                        .append("<div style=\"height: 150px; width: 100%;\" id=\"" +id+"\"></div>")
                        .append(buildStatusChart(row.getValue().getStatus(), id)).append(CELL_END)
                        .append(ROW_END)
                ;
                count++;
            }
        } else {
            builder
                    .append("<tr><td colspan=\"4\">No Data Found</td></tr>")
            ;
        }
        return builder;
    }

    /**
     * Averages the response times with LongSummaryStatistics, so [100, 200, 400] gives 233.33...
     * before DataFormatter.decimalFormat formats it. An empty list averages to 0, and a null list
     * or any failure gives a hyphen.
     */
    public static String computeAvgTime(List<Long> intervals){
        try {
            LongSummaryStatistics stats = intervals.stream().mapToLong(x -> x).summaryStatistics();
            return String.valueOf(DataFormatter.decimalFormat(stats.getAverage()));
        } catch (Exception ex){
            return HYPHEN;
        }
    }

    /**
     * Emits a script defining a function named id that draws a CanvasJS pie chart into the element
     * with that id and is run on window load. It relies on the page defining colorset,
     * chart_global_font_family and chart_label_font_color before load. After an exception, the
     * logged, partly built text is returned.
     */
    public static StringBuilder buildStatusChart(Map<String, AtomicInteger> status, String id) {
        StringBuilder builder = new StringBuilder();
        try{
            builder.append("<script type=\"text/javascript\">")
                    .append(  "function "+ id+ "() {\n" +
                            "CanvasJS.addColorSet(\"colorset-portfolio\", colorset);\n" +
                            "var "+ id+"Chart = new CanvasJS.Chart(\""+ id +"\",\n" +
                            " {colorSet: \"colorset-portfolio\",\n" +
                            "animationEnabled: true,\n" +
                            "toolTip: {content: \"{label} : {y}%\"},\n" +
                            "axisX:{labelFontWeight: \"bold\",\n" +
                            "valueFormatString: \"hh:mm:ss\", \n" +
                            "gridThickness: 0.1,\n" +
                            "lineColor : \"grey\",\n" +
                            "gridColor : \"grey\",\n" +
                            "labelFontFamily: chart_global_font_family,\n" +
                            "labelFontColor: chart_label_font_color },\n" +
                            "axisY: {" +
                            "gridThickness: 0.1,\n" +
                            "gridColor : \"grey\",\n" +
                            "lineThickness : 0.2,\n" +
                            "labelFontFamily: chart_global_font_family,\n" +
                            "labelFontColor: chart_label_font_color,\n" +
                            "labelFontWeight: \"bold\"},\n" +
                            "data: ["
                    )
                    .append("{type: \"pie\",\n" +
                            "markerSize: 0,\n" +
                            "fillOpacity: .9,\n" +
                            "dataPoints: ["
                    );
            // Each status key becomes a data point whose y is its count; AtomicInteger's string
            // form is its current value. Every point is followed by a comma, including the last.
            for(Map.Entry<String, AtomicInteger> stat : status.entrySet()){
                builder.append("{y: " + stat.getValue() +
                            ", label: '"+escapeJs(stat.getKey())+"', " +
                            "toolTipContent: '"+escapeJs(stat.getKey())+" : {y}'" +
                            "},"
                        );
            }
            // Closes the dataPoints and data arrays and the options object, renders the chart, and
            // registers the function by name for the load event.
            builder.append("]}]\n" +
                    "});\n" +
                    ""+id+"Chart.render();\n" +
                    "}\n" +
                    "window.addEventListener(\"load\", "+id+", false);\n"
            );
                    builder.append("</script>");
        } catch (Exception ex){
            s_logger.error("Failed to build status pie chart : "+ExceptionUtil.getDetails(ex));
        }
        return builder;
    }

    /**
     * Produces comma-terminated JavaScript object literals, one per status code with its count, in
     * the same point format as buildStatusChart. Returns whatever was built so far, possibly an
     * empty string, when the analysis or its map is missing.
     */
    public static String buildSuccessErrorsJSON(YCrashResult result) {
        StringBuilder builder = new StringBuilder();
        try{
            Map<String, AtomicInteger> successErrors = result.getAccessLogAnalysisResult().getStatusCodeCount();
            for(Map.Entry<String, AtomicInteger> successError : successErrors.entrySet()){
                builder.append("{" +
                        "y: " + successError.getValue().get() +
                        ", label: '"+escapeJs(successError.getKey())+"', " +
                        "toolTipContent: '"+escapeJs(successError.getKey())+" : {y}'" +
                        "},");
            }
        } catch (Exception ex){
            s_logger.error("Failed to build success errors JSON: "+ExceptionUtil.getDetails(ex));
        }
        return builder.toString();
    }

    /**
     * Replaces the five HTML-significant characters with entities, so brackets, ampersands and
     * quotes in a key display as text instead of being read as markup. A null value is passed
     * back, and StringBuilder.append writes it as null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '<': out.append("\\u003c"); break;
                case '>': out.append("\\u003e"); break;
                case '&': out.append("\\u0026"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
