/*
 * Plain field holder for thread-dump, heap-size and system-property text, with flags marking
 * whether each was found.
 */
package com.renvalor.heaphero.entity.web;

public class EverythingElseResponse {
    public String threadReportContent;
    public boolean isThreadDumpAvailable;
    public String textThreadDump;
    public String htmlThreadDump;
    public String heapSizeConfig;
    public String systemProperties;
    public boolean isSystemPropertiesDetected;
}
