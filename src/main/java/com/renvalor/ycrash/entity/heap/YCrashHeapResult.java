/*
 * Builds a flat summary of a heap dump analysis from a HeapHeroJSONResponse. Top-level figures are
 * copied directly, and the wasted-memory percentage is pulled out of each nested summary. A
 * missing nested summary leaves its field null rather than failing. The problems list and web
 * report are not filled by the constructor and stay null until their setters are called.
 */
package com.renvalor.ycrash.entity.heap;

import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;

import java.util.List;

public class YCrashHeapResult {
    /**
     * Null after construction; only setProblems fills it.
     */
    private List<String> problems;
    private String wastedMemoryPercentage;
    /**
     * Null after construction; only setWebReport fills it.
     */
    private String webReport;
    private String classCount;
    /**
     * Boxed Integer, so it can hold null when the response has no thread count.
     */
    private Integer threadCount;
    private String totalSize;
    private String objectCount;
    private String allHeaderSize;

    /**
     * Each of these seven fields holds the wastedMemoryPercentage of the matching nested summary,
     * not an absolute size. For example, boxedNumbersWastedMemory comes from
     * getBoxedNumbersSummary().getWastedMemoryPercentage().
     */
    private String duplicateStringsWastedMemory;
    private String duplicateObjectsWastedMemory;
    private String duplicatePrimitveArraysWastedMemory;
    private String inefficientCollectionsWastedMemory;
    private String inefficientObjectArraysWastedMemory;
    private String inefficientPrimitiveArraysWastedMemory;
    private String boxedNumbersWastedMemory;

    /**
     * hdResponse must not be null, since the first statement calls a getter on it. Values are
     * copied as references without any conversion.
     */
    public YCrashHeapResult(HeapHeroJSONResponse hdResponse) {
        this.wastedMemoryPercentage = hdResponse.getWastedMemoryPercentage();
        this.classCount = hdResponse.getClassCount();
        this.threadCount = hdResponse.getThreadCount();
        this.totalSize = hdResponse.getTotalSize();
        this.objectCount = hdResponse.getObjectCount();
        // Each nested getter is called twice, once for the null test and once for the value. When
        // the summary is null, the field becomes null instead of a NullPointerException being
        // thrown.
        this.allHeaderSize = hdResponse.getObjectsHeaderSummary() == null ? null :
                hdResponse.getObjectsHeaderSummary().getAllHeadersSize();
        this.boxedNumbersWastedMemory = hdResponse.getBoxedNumbersSummary() == null ? null :
                hdResponse.getBoxedNumbersSummary().getWastedMemoryPercentage();
        this.duplicateObjectsWastedMemory = hdResponse.getDuplicateObjectsSummary() == null ? null :
                hdResponse.getDuplicateObjectsSummary().getWastedMemoryPercentage();
        this.duplicatePrimitveArraysWastedMemory = hdResponse.getDuplicatePrimitveArraysSummary() == null ? null :
                hdResponse.getDuplicatePrimitveArraysSummary().getWastedMemoryPercentage();
        this.duplicateStringsWastedMemory = hdResponse.getDuplicateStringsSummary() == null ? null :
                hdResponse.getDuplicateStringsSummary().getWastedMemoryPercentage();
        this.inefficientCollectionsWastedMemory = hdResponse.getInefficienctCollectionsSummary() == null ? null :
                hdResponse.getInefficienctCollectionsSummary().getWastedMemoryPercentage();
        this.inefficientObjectArraysWastedMemory = hdResponse.getInefficienctObjectArraysSummary() == null ? null :
                hdResponse.getInefficienctObjectArraysSummary().getWastedMemoryPercentage();
        this.inefficientPrimitiveArraysWastedMemory = hdResponse.getInefficienctPrimitiveArraysSummary() == null ? null :
                hdResponse.getInefficienctPrimitiveArraysSummary().getWastedMemoryPercentage();
    }

    /**
     * Returns null unless setProblems has been called, since the constructor never sets this list.
     */
    public List<String> getProblems() {
        return problems;
    }

    public void setProblems(List<String> problems) {
        this.problems = problems;
    }

    public String getWastedMemoryPercentage() {
        return wastedMemoryPercentage;
    }

    public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
        this.wastedMemoryPercentage = wastedMemoryPercentage;
    }

    public String getWebReport() {
        return webReport;
    }

    public void setWebReport(String webReport) {
        this.webReport = webReport;
    }

    public String getClassCount() {
        return classCount;
    }

    public void setClassCount(String classCount) {
        this.classCount = classCount;
    }

    /**
     * May return null; a caller unboxing the result to int would then get a NullPointerException.
     */
    public Integer getThreadCount() {
        return threadCount;
    }

    /**
     * Null when the response had no objects header summary.
     */
    public String getAllHeaderSize() {
        return allHeaderSize;
    }

    public void setAllHeaderSize(String allHeaderSize) {
        this.allHeaderSize = allHeaderSize;
    }

    public String getDuplicateStringsWastedMemory() {
        return duplicateStringsWastedMemory;
    }

    public void setDuplicateStringsWastedMemory(String duplicateStringsWastedMemory) {
        this.duplicateStringsWastedMemory = duplicateStringsWastedMemory;
    }

    public String getDuplicateObjectsWastedMemory() {
        return duplicateObjectsWastedMemory;
    }

    public void setDuplicateObjectsWastedMemory(String duplicateObjectsWastedMemory) {
        this.duplicateObjectsWastedMemory = duplicateObjectsWastedMemory;
    }

    public String getDuplicatePrimitveArraysWastedMemory() {
        return duplicatePrimitveArraysWastedMemory;
    }

    public void setDuplicatePrimitveArraysWastedMemory(String duplicatePrimitveArraysWastedMemory) {
        this.duplicatePrimitveArraysWastedMemory = duplicatePrimitveArraysWastedMemory;
    }

    public String getInefficientCollectionsWastedMemory() {
        return inefficientCollectionsWastedMemory;
    }

    public void setInefficientCollectionsWastedMemory(String inefficientCollectionsWastedMemory) {
        this.inefficientCollectionsWastedMemory = inefficientCollectionsWastedMemory;
    }

    public String getInefficientObjectArraysWastedMemory() {
        return inefficientObjectArraysWastedMemory;
    }

    public void setInefficientObjectArraysWastedMemory(String inefficientObjectArraysWastedMemory) {
        this.inefficientObjectArraysWastedMemory = inefficientObjectArraysWastedMemory;
    }

    public String getInefficientPrimitiveArraysWastedMemory() {
        return inefficientPrimitiveArraysWastedMemory;
    }

    public void setInefficientPrimitiveArraysWastedMemory(String inefficientPrimitiveArraysWastedMemory) {
        this.inefficientPrimitiveArraysWastedMemory = inefficientPrimitiveArraysWastedMemory;
    }

    /**
     * Null when the response had no boxed numbers summary; otherwise it is the percentage string
     * returned by that summary.
     */
    public String getBoxedNumbersWastedMemory() {
        return boxedNumbersWastedMemory;
    }

    public void setBoxedNumbersWastedMemory(String boxedNumbersWastedMemory) {
        this.boxedNumbersWastedMemory = boxedNumbersWastedMemory;
    }

    /**
     * Placed after the other setters, but writes the same field that the constructor fills from
     * getThreadCount.
     */
    public void setThreadCount(Integer threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Copied directly from the response's getTotalSize with no null guard, so it is null whenever
     * the response value is.
     */
    public String getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    public String getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(String objectCount) {
        this.objectCount = objectCount;
    }
}
