/*
 * Holds a total object size together with a minimum reported size, both fixed at construction.
 */
package com.renvalor.heaphero.superpower.util;

public class MemNumbers {
    public final long totalObjSize;
    public final long minReportedSize;

    public MemNumbers(long totalObjSize, long minReportedSize) {
        this.totalObjSize = totalObjSize;
        this.minReportedSize = minReportedSize;
    }
}
