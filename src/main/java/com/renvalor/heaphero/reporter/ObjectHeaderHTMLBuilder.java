/*
 * Builds the object-header section of a heap report, in which each class is charged its instance
 * count times the heap's fixed per-object overhead. build asks the histogram for the classes
 * ordered by that charge, renders each as an HTML table row and passes the first five to the API
 * list. Afterwards it copies totals from the stats builder into the web response and, for API
 * requests, into an ObjectsHeaderSummary.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectHeader;
import com.renvalor.heaphero.api.pojo.ObjectsHeaderSummary;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectHeaderHTMLBuilder extends BaseHTMLBuilder {
    protected static final Logger s_logger = LogManager.getLogger(ObjectHeaderHTMLBuilder.class);

    /**
     * US-locale format used both to format counts and averages and, in buildAPIResponse, to parse
     * the average back; both steps must use the same locale so the grouping commas read back
     * correctly.
     */
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

    public ObjectHeaderHTMLBuilder(HeapStats hs, ReportGenerator generator){
        super(hs,generator);
    }

    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, ProblemPrinter rcaReport, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request){
        try {
            StringBuilder builder = new StringBuilder();
            ObjectsHeaderSummary objectsHeaderSummary = new ObjectsHeaderSummary();
            List<ObjectHeader> objectHeaders = new ArrayList<>();

            
            long startTimestamp = System.currentTimeMillis();
            int perObjOvhd = hs.fixedPerObjectOvhd();
            String objectHeaderSize = heapHtmlBuilder.statsHB.objectHeaderSize();

            
            int counter = 0;
            // The lambda is the sort key and must match perClassOvhd below; casting to long before
            // multiplying means 200,000,000 instances at 16 bytes give 3,200,000,000 instead of
            // overflowing int.
            List<ClassStats> classesByHeaderSize = hs.objHistogram().<ClassStats>sortedByClassStatsMetrics(generator.minReportedSize, 
                                            cs -> ( (long) cs.numInstances * perObjOvhd ));
                            
            s_logger.error("ObjectHeaderSize SuperPower sorting took: " + (System.currentTimeMillis() - startTimestamp));



            for(ClassStats cs : classesByHeaderSize)
            {
                long perClassOvhd = (long) cs.numInstances * perObjOvhd;
                // The raw double goes into aria-valuenow, while percentageText sets the bar width
                // and caption.
                String percentage = String.valueOf(generator.f.percentDouble(perClassOvhd));
                
                String percentageText = generator.f.percentText(perClassOvhd);
                
                String humanFriendlyName = cs.clazz.humanFriendlyName;
                String numInstances = nf.format(cs.numInstances);
                String avgObjSize = nf.format(cs.avgObjSize());



                buildWebResponse(builder, humanFriendlyName, perClassOvhd, percentage, percentageText, avgObjSize, numInstances);
                buildAPIResponse(apiResponse, objectHeaders, humanFriendlyName, percentageText, perClassOvhd, avgObjSize, numInstances, counter);

                counter++;
            }

            // These values come from heapHtmlBuilder.statsHB, so the stats builder must be ready
            // before this runs; they are set only if the loop finished without an exception.
            webResponse.objectHeadersResponse.isObjectHeadersDetected = heapHtmlBuilder.statsHB.isObjectHeadersDetected();
            webResponse.objectHeadersResponse.ObjectHeaderSize = objectHeaderSize;
            webResponse.objectHeadersResponse.allHeaderSize = heapHtmlBuilder.statsHB.totalSizeOfObjectHeaders();
            webResponse.objectHeadersResponse.objectHeadersHistogram = builder.toString();


            if(apiResponse != null){
                // The API total charges every object in the heap, not only the classes that passed
                // minReportedSize.
                long totalOvhd = perObjOvhd * hs.numAllObjs();

                String totalHeadersSize = BytesFormatter.toStringInputInBytes(totalOvhd);
                String totalHeadersPercentage = heapHtmlBuilder.generator.f.percentText(totalOvhd);

                objectsHeaderSummary.setObjectsHeader(objectHeaders);
                objectsHeaderSummary.setObjectHeaderSize(objectHeaderSize);
                objectsHeaderSummary.setAllHeadersSize(totalHeadersSize);
                objectsHeaderSummary.setAllHeadersPercentage(totalHeadersPercentage);

                apiResponse.setObjectsHeaderSummary(objectsHeaderSummary);
            }

            s_logger.error("ObjectHeaderSize web HTML and API object built: " + (System.currentTimeMillis() - startTimestamp));
        } 
        catch (Exception e) {
            // A ParseException from buildAPIResponse or any other failure lands here and is
            // logged, and any response fields not yet assigned stay unset.
            s_logger.error("Failed to build object header summary: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Class names are HTML-escaped here, while percentage strings and sizes are inserted as the
     * formatters produce them.
     */
    public void buildWebResponse(StringBuilder builder, String humanFriendlyName, long perClassOvhd, String percentage, String percentageText, String avgObjSize, String numInstances){
        builder.append("<tr class=\"item\">")
                .append("<td>")
                .append(escapeHtml(humanFriendlyName))
                .append("</td>")
                .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" " +
                        "aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" "
                        + "aria-valuemax=\"100\" style=\"width:" + percentageText +"\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
                .append("<td>")
                .append(BytesFormatter.toStringInputInBytes(perClassOvhd))
                .append("</td>")
                .append("<td>")
                .append(avgObjSize)
                .append("</td>")
                .append("<td>")
                .append(numInstances)
                .append("</td>")
                .append("</tr>");
    }

    /**
     * Replaces the five HTML-special characters with entities so a name containing < or & shows as
     * text; null becomes the text null.
     */
    private static String escapeHtml(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Only the first five classes become ObjectHeader entries. avgObjSize arrives already
     * formatted, so it is parsed back with nf and truncated to a long: 1,234.75 becomes 1234.75
     * and then 1234.
     */
    public void buildAPIResponse(HeapHeroJSONResponse apiResponse, List<ObjectHeader> objectHeaders, String humanFriendlyName, String apiPercentText, 
        long perClassOvhd, String avgObjSize, String numInstances, int counter) throws ParseException{
            
        if(apiResponse == null){
            return;
        }

        

        Number number = 0;
        if(counter < 5){
            String totalHeaderSize = BytesFormatter.toStringInputInBytes(perClassOvhd);
            number = nf.parse(avgObjSize);
            long apiAvgObjSize = number.longValue();

            objectHeaders.add(new ObjectHeader(humanFriendlyName, apiPercentText, 
                                                    totalHeaderSize, apiAvgObjSize, numInstances));
        }
    }
}
