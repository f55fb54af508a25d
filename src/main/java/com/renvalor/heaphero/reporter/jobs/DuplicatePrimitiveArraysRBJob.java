/*
 * Job that builds the duplicate primitive arrays section by handing the fields stored by BaseRBJob
 * to WebResponseBuilder.buildDuplicatePrimitiveArraysSection.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.WebResponseBuilder;

import javax.servlet.http.HttpServletRequest;

public class DuplicatePrimitiveArraysRBJob extends BaseRBJob
{
    /**
     * Leaves apiResponse null, so the section builder gets null for it.
     */
    public DuplicatePrimitiveArraysRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, heapHtmlBuilder, rcaReport, request);
    }

    public DuplicatePrimitiveArraysRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        super(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
    }

    @Override
    public Object doRBWork() throws Exception
    {
        // Milliseconds from here to the finally block are logged whether or not the section call
        // throws. Because the builder catches Exception, a failed section still ends with
        // Boolean.TRUE; only an Error skips the return. Example: 800 ms to 1100 ms logs 300.
        long startTime = System.currentTimeMillis();
        try
        {
            WebResponseBuilder.buildDuplicatePrimitiveArraysSection(webResponse, apiResponse, heapHtmlBuilder, rcaReport, request);
        }
        finally
        {
            s_logger.error("DuplicatePrimitiveArraysRBJob completed in: " + (System.currentTimeMillis() - startTime));
        }
        return Boolean.TRUE;
    }
}
