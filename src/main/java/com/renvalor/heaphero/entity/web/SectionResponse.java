/*
 * Common shape for one detected-issue section: counts and overhead as text, with flags gating the
 * histogram strings.
 */
package com.renvalor.heaphero.entity.web;

public class SectionResponse {
    public boolean isDetected;
    public String totalCount;
    public String inefficientCount;
    public String uniqueCount;
    public String overhead;
    public boolean isHistogram;
    public String histogram;
    public String typeHistogram;
    public boolean isReferencesHistogram;
    public String referencesHistogram;
}
