/*
 * Turns the per-section HTML builders held in a HeapHTMLBuilders instance into report sections,
 * one static method per section, plus a timestamp helper and a link rewriter for problem text.
 * Each section method creates an empty response object and passes the shared webResponse,
 * apiResponse, rcaReport and request to the matching builder field. It catches and logs any
 * Exception, so one failing section never stops the caller. The job classes call one section
 * method each and ignore the returned object, so results travel only through the arguments handed
 * to the builders. The class keeps no state besides its logger.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.EverythingElseResponse;
import com.renvalor.heaphero.entity.web.FinalizationResponse;
import com.renvalor.heaphero.entity.web.HeapStatsResponse;
import com.renvalor.heaphero.entity.web.LargeClassesResponse;
import com.renvalor.heaphero.entity.web.LargeObjectsResponse;
import com.renvalor.heaphero.entity.web.ObjectHeadersResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.entity.web.SectionResponse;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebResponseBuilder
{
    /**
     * Shared by every static method here; failures are logged with ExceptionUtil.getDetails and
     * never rethrown.
     */
    private static final Logger s_logger = LogManager.getLogger(WebResponseBuilder.class);

    /**
     * Pattern used by buildTimeStamp: four-digit year, month and day, then a hyphen, then 24-hour
     * hour, minutes and seconds separated by colons.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd-HH:mm:ss";

    /**
     * Returns the current local time formatted with DATE_FORMAT, or null if formatting throws, so
     * callers must be ready for null.
     */
    public static String buildTimeStamp()
    {
        try {
            Calendar currentTime = Calendar.getInstance();
            // A new SimpleDateFormat is made on each call because that class keeps mutable state
            // and is not thread-safe, so concurrent callers never share one instance.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            return dateFormat.format(currentTime.getTime());
        } catch (Exception e) {
            s_logger.error("Failed to build timestamp: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Copies the stats builder's figures into a new HeapStatsResponse. The six assignments run in
     * order, so an exception in one leaves the earlier fields set and the later ones at their
     * defaults, and that partly filled object is still returned.
     */
    public static HeapStatsResponse buildHeapStatisticsSection(HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request)
    {
        HeapStatsResponse heapStatsResponse = new HeapStatsResponse();
        try {
            heapStatsResponse.totalCount = heapHtmlBuilder.statsHB.heapSize();
            heapStatsResponse.objectCount = heapHtmlBuilder.statsHB.objectCount();
            heapStatsResponse.classCount = heapHtmlBuilder.statsHB.classCount();
            heapStatsResponse.threadCount = heapHtmlBuilder.statsHB.threadCount();
            heapStatsResponse.wastedMemory = heapHtmlBuilder.statsHB.wastedMemory();
            // Unlike the plain counts above, the wasted-memory JSON is produced with the current
            // request.
            heapStatsResponse.wastedMemoryJSON = heapHtmlBuilder.statsHB.toWastedMemoryJSON(request);
        } catch (Exception e) {
            s_logger.error("Failed to build heap statistics response : " + ExceptionUtil.getDetails(e));
        }
        return heapStatsResponse;
    }

    /**
     * Runs the large-classes builder against the passed response objects; the LargeClassesResponse
     * returned is created empty and not filled by this method. This builder and the large-objects
     * one are not given heapHtmlBuilder, unlike the sections further down.
     */
    public static LargeClassesResponse buildLargeClassesSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        LargeClassesResponse largeClassesResponse = new LargeClassesResponse();
        try {
            s_logger.info("Inside Webresponse#buildLargeClassesSection()");
            heapHtmlBuilder.largeClassesHB.build(webResponse, apiResponse, rcaReport, request);

        } catch (Exception e) {
            s_logger.error("Failed to build large classes response : " + ExceptionUtil.getDetails(e));
        }
        return largeClassesResponse;
    }

    public static LargeObjectsResponse buildLargeObjectsSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        LargeObjectsResponse largeObjectResponse = new LargeObjectsResponse();
        try {
            heapHtmlBuilder.largeObjectsHB.build(webResponse, apiResponse, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build large objects response : " + ExceptionUtil.getDetails(e));
        }
        return largeObjectResponse;
    }

    /**
     * objectHeaderHB takes rcaReport before heapHtmlBuilder, while the later builders take
     * heapHtmlBuilder first; keep each builder's own argument order when editing these calls.
     */
    public static ObjectHeadersResponse buildObjectHedersSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        ObjectHeadersResponse objectHeadersResponse = new ObjectHeadersResponse();
        try {
            heapHtmlBuilder.objectHeaderHB.build(webResponse, apiResponse, rcaReport, heapHtmlBuilder, request);
        } catch (Exception e) {
            s_logger.error("Failed to build objebct header response : " + ExceptionUtil.getDetails(e));
        }
        return objectHeadersResponse;
    }

    /**
     * Same pattern as the sections below: create an empty SectionResponse, delegate to one builder
     * with (webResponse, apiResponse, heapHtmlBuilder, rcaReport, request), log and swallow any
     * Exception, and return the untouched object.
     */
    public static SectionResponse buildDuplicateStringsSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        SectionResponse sectionResponse = new SectionResponse();
        try {
            heapHtmlBuilder.duplicateStringHB.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build duplicate string Response : " + ExceptionUtil.getDetails(e));
        }
        return sectionResponse;
    }

    public static SectionResponse buildInefficientCollectionSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReprt, HttpServletRequest request)
    {
        SectionResponse sectionResponse = new SectionResponse();
        try {
            heapHtmlBuilder.iCollectionHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReprt, request);
        } catch (Exception e) {
            s_logger.error("Failed to build inefficient collections Response : " + ExceptionUtil.getDetails(e));
        }
        return sectionResponse;
    }

    /**
     * Shares SectionResponse as its return type with the other inefficient and duplicate sections,
     * so callers cannot tell these sections apart by the returned type.
     */
    public static SectionResponse buildInefficientObjectArraysSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReprt, HttpServletRequest request) {
        SectionResponse sectionResponse = new SectionResponse();
        try {
            heapHtmlBuilders.iObjectArrayHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilders, rcaReprt, request);
        } catch (Exception e) {
            s_logger.error("Failed to build inefficient object arrays Response : " + ExceptionUtil.getDetails(e));
        }
        return sectionResponse;
    }

    public static SectionResponse buildInefficientPrimitiveArraysSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request) {
        SectionResponse sectionResponse = new SectionResponse();
        try {
            heapHtmlBuilder.iPrimitiveArrayHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build inefficient primitive arrays Response : " + ExceptionUtil.getDetails(e));
        }
        return sectionResponse;
    }

    public static SectionResponse buildBoxedSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        SectionResponse sectionResponse = new SectionResponse();
        try {
            heapHtmlBuilder.boxedHTMLBuilder.build(webResponse,apiResponse,heapHtmlBuilder,rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build boxed Response : " + ExceptionUtil.getDetails(e));
        }
        return sectionResponse;
    }

    public static SectionResponse buildDuplicateObjectsSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        SectionResponse sectionResponse = new SectionResponse();
        try {
            heapHtmlBuilder.duplicateObjectsHTMLBuilder.build(webResponse,apiResponse,heapHtmlBuilder,rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build duplicate object Response : " + ExceptionUtil.getDetails(e));
        }
        return sectionResponse;
    }

    public static SectionResponse buildDuplicatePrimitiveArraysSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        SectionResponse sectionResponse = new SectionResponse();
        try {
            heapHtmlBuilder.duplicatePrimitiveArrayHTMLbuilder.build(webResponse,apiResponse,heapHtmlBuilder,rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build duplicate primitive array Response : " + ExceptionUtil.getDetails(e));
        }
        return sectionResponse;
    }

    /**
     * The FinalizationResponse is only constructed here; all section work happens inside
     * finalizationHTMLBuilder.build.
     */
    public static FinalizationResponse buildFinalizationSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        FinalizationResponse finalizationResponse = new FinalizationResponse();
        try {
            heapHtmlBuilder.finalizationHTMLBuilder.build(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build finalization Response : " + ExceptionUtil.getDetails(e));
        }
        return finalizationResponse;
    }

    /**
     * The catch-all section calls buildWebResponse rather than build and does not pass apiResponse
     * to it.
     */
    public static EverythingElseResponse buildReportAllSection(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        EverythingElseResponse eeResponse = new EverythingElseResponse();
        try {
            heapHtmlBuilder.othersSectionHTMLBuilder.buildWebResponse(webResponse,heapHtmlBuilder,rcaReport, request);
        } catch (Exception e) {
            s_logger.error("Failed to build report all Response : " + ExceptionUtil.getDetails(e));
        }
        return eeResponse;
    }

    /**
     * Appends the request's report parameters to the links in the problem HTML, but only when
     * AppOffering.isYCrashReport(request) is true; otherwise the text comes back unchanged.
     */
    public static String buildProblems(String problems, HttpServletRequest request) {
        try {
            if (!AppOffering.isYCrashReport(request))
                return problems;
            // Jsoup parsing is used only to find href values; the edits below are plain string
            // replacements on the original text, so the rest of the markup is kept as written.
            Document doc = Jsoup.parse(problems);
            Elements elements= doc.getElementsByAttribute("href");
            String ycParameters = ReportURL.getReportParameters(request);
            // Example: with parameters "a=1&b=2", an href "report.jsp?id=7" becomes
            // "report.jsp?id=7&a=1&b=2". An href that already contains "a=1&b=2", or that starts
            // with "#" as an in-page anchor, is left alone.
            for(Element element : elements){
                String attr = element.attr("href");
                if(!attr.contains(ycParameters) && attr.indexOf("#")!=0){ //Not present already
                    // String.replace changes every occurrence of the href text anywhere in the
                    // string, not only inside this element.
                    problems = problems.replace(attr, attr+"&"+ycParameters);
                }
            }
        } catch (Exception ex) {
            // Because problems is reassigned inside the loop, a failure midway returns the links
            // rewritten so far rather than the original text.
            s_logger.error("Failed to build problem statements : " + ExceptionUtil.getDetails(ex));
        }
        return problems;
    }
}
