/*
 * Lists the six pages a dashboard can show, one constant per page.
 */
package com.renvalor.diamondgc.reporter.dashboard;

/**
 * Dashboard page types.
 *
 */
public enum PageType {

    WEB_REPORTS,
    API_REPORTS,
    THRESHOLDS,
    API_KEY,
    BILLING,
    PERSONNEL_DETAILS
    
}
