/*
 * Carries monitoring report data: five metric maps from String keys to string lists, their JSON
 * string forms, a filtered throughput list and a problem count. The constructor sets only the five
 * maps; the JSON strings and filtered list start null until their setters run. Every getter
 * returns the stored reference, so callers share the maps and lists with this object.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.List;
import java.util.Map;

public class M3ReportResponse {

    /**
     * Each map holds, per key, a list of values kept as strings; this class neither reads nor
     * checks the keys.
     */
    private Map<String, List<String>> GCThroughputMetrics;
    private Map<String, List<String>> GCPauseTimeMetrics;
    private Map<String, List<String>> GCCreationRateMetrics;
    private Map<String, List<String>> CPUMetrics;
    private Map<String, List<String>> memoryMetrics;
    /**
     * Separate from GCThroughputMetrics and never derived from it here; it stays null until
     * setFilteredGCThroughputMetrics is called.
     */
    private List<String> filteredGCThroughputMetrics;
    /**
     * These five JSON strings are independent of the maps above; setting a map does not update its
     * JSON form, or the reverse.
     */
    private String GCThroughputJSON;
    private String GCPauseTimeJSON;
    private String GCCreationRateJSON;
    private String CPUJSON;
    private String memoryJSON;
    /**
     * Primitive int, so it reads 0 rather than null before setProblemsCount is called.
     */
    private int problemsCount;

    /**
     * Stores the five maps as given, without copying or null checks.
     */
    public M3ReportResponse(Map<String, List<String>> GCThroughputMetrics, Map<String, List<String>> GCPauseTimeMetrics, Map<String, List<String>> GCCreationRateMetrics, Map<String, List<String>> CPUMetrics, Map<String, List<String>> memoryMetrics) {
        this.GCThroughputMetrics = GCThroughputMetrics;
        this.GCPauseTimeMetrics = GCPauseTimeMetrics;
        this.GCCreationRateMetrics = GCCreationRateMetrics;
        this.CPUMetrics = CPUMetrics;
        this.memoryMetrics = memoryMetrics;
    }

    public Map<String, List<String>> getGCThroughputMetrics() {
        return GCThroughputMetrics;
    }

    public void setGCThroughputMetrics(Map<String, List<String>> GCThroughputMetrics) {
        this.GCThroughputMetrics = GCThroughputMetrics;
    }

    public Map<String, List<String>> getGCPauseTimeMetrics() {
        return GCPauseTimeMetrics;
    }

    public void setGCPauseTimeMetrics(Map<String, List<String>> GCPauseTimeMetrics) {
        this.GCPauseTimeMetrics = GCPauseTimeMetrics;
    }

    public Map<String, List<String>> getGCCreationRateMetrics() {
        return GCCreationRateMetrics;
    }

    public void setGCCreationRateMetrics(Map<String, List<String>> GCCreationRateMetrics) {
        this.GCCreationRateMetrics = GCCreationRateMetrics;
    }

    public List<String> getFilteredGCThroughputMetrics() {
        return filteredGCThroughputMetrics;
    }

    public void setFilteredGCThroughputMetrics(List<String> filteredGCThroughputMetrics) {
        this.filteredGCThroughputMetrics = filteredGCThroughputMetrics;
    }

    public Map<String, List<String>> getCPUMetrics() {
        return CPUMetrics;
    }

    public void setCPUMetrics(Map<String, List<String>> CPUMetrics) {
        this.CPUMetrics = CPUMetrics;
    }

    public Map<String, List<String>> getMemoryMetrics() {
        return memoryMetrics;
    }

    public void setMemoryMetrics(Map<String, List<String>> memoryMetrics) {
        this.memoryMetrics = memoryMetrics;
    }

    public String getGCThroughputJSON() {
        return GCThroughputJSON;
    }

    public void setGCThroughputJSON(String GCThroughputJSON) {
        this.GCThroughputJSON = GCThroughputJSON;
    }

    public String getGCPauseTimeJSON() {
        return GCPauseTimeJSON;
    }

    public void setGCPauseTimeJSON(String GCPauseTimeJSON) {
        this.GCPauseTimeJSON = GCPauseTimeJSON;
    }

    public String getGCCreationRateJSON() {
        return GCCreationRateJSON;
    }

    public void setGCCreationRateJSON(String GCCreationRateJSON) {
        this.GCCreationRateJSON = GCCreationRateJSON;
    }

    public String getCPUJSON() {
        return CPUJSON;
    }

    public void setCPUJSON(String CPUJSON) {
        this.CPUJSON = CPUJSON;
    }

    public String getMemoryJSON() {
        return memoryJSON;
    }

    public void setMemoryJSON(String memoryJSON) {
        this.memoryJSON = memoryJSON;
    }

    /**
     * Not computed from any stored metrics; it only reports what setProblemsCount last stored.
     */
    public int getProblemsCount() {
        return problemsCount;
    }

    public void setProblemsCount(int problemsCount) {
        this.problemsCount = problemsCount;
    }
}
