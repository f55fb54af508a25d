/*
 * Top-level reply: a timestamp, empty by default, and two separately built ReportResponse trees.
 */
package com.renvalor.heaphero.entity.web;

public class WebResponse {

    public String timestamp = "";
    public ReportResponse heapReportResponse = new ReportResponse();
    public ReportResponse matReportResponse = new ReportResponse();

}
