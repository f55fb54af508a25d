/*
 * Base for report-building jobs: holds the inputs a section needs and wraps each subclass's work
 * in a thread rename. Job's doWork entry point renames the current thread to include the job's
 * class name, runs doRBWork, and restores the old name in a finally block, so thread names in log
 * lines show which job was running.
 */
package com.renvalor.heaphero.reporter.jobs;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.executor.Job;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;

import javax.servlet.http.HttpServletRequest;

public abstract class BaseRBJob extends Job
{
    protected ReportResponse webResponse;
    protected HeapHeroJSONResponse apiResponse;
    protected HeapHTMLBuilders heapHtmlBuilder;
    protected HttpServletRequest request;
    protected ProblemPrinter rcaReport;
    
    /**
     * Base constructor that the others chain to; apiResponse and rcaReport stay null unless a
     * longer constructor sets them.
     */
    public BaseRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilders, HttpServletRequest request)
    {
        this.heapHtmlBuilder = heapHtmlBuilders;
        this.webResponse = webResponse;
        this.request = request;
    }
    
    public BaseRBJob(ReportResponse webResponse,  HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, HttpServletRequest request)
    {
        this(webResponse, heapHtmlBuilders, request);
        this.apiResponse = apiResponse;
    }
    
    public BaseRBJob(ReportResponse webResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        this(webResponse, heapHtmlBuilders, request);
        this.rcaReport = rcaReport;
    }

    public BaseRBJob(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilders, ProblemPrinter rcaReport, HttpServletRequest request)
    {
        this(webResponse, heapHtmlBuilders, rcaReport, request);
        this.apiResponse = apiResponse;
    }

    /**
     * Section work for the subclass, called with the thread already renamed.
     */
    public abstract Object doRBWork() throws Exception;

    @Override
    public Object doWork() throws Exception
    {
        // Saved first so the finally block can restore it even when doRBWork throws; otherwise a
        // reused thread would keep this job's name into its next task.
        String originalName = Thread.currentThread().getName();
        try {
            setLoggerFriendlyName(originalName);
            return doRBWork();
        } finally {
            Thread.currentThread().setName(originalName);
        }
    }

    /**
     * Example: a BoxedRBJob on thread "pool-1-thread-3" runs as "BoxedRBJob-pool-1-thread-3". Any
     * exception from setName, such as a SecurityException, is ignored so the job still runs under
     * the old name.
     */
    private void setLoggerFriendlyName(String originalName) {
        try {
            Thread.currentThread().setName(this.getClass().getSimpleName()+"-"+originalName);
        } catch (Exception ex1) {
            //ignore
        }
    }
}
