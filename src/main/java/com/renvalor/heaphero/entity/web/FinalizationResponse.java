/*
 * Finalization results: a detection flag with overhead and tree text, plus a flagged histogram,
 * count and overhead.
 */
package com.renvalor.heaphero.entity.web;

public class FinalizationResponse {
    public boolean isFinalizationTreeDetected;
    public String finalizationOverhead;
    public String finalizationObjectTree;
    public boolean isHistogram;
    public String totalCount;
    public String histogram;
    public String overhead;
}
