/*
 * Sorts threads by name into known garbage-collector thread kinds, each kind carrying one or more
 * substrings to look for.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.util.StringUtil;

public enum GCThreadType {
    GC_TASK("GC task") , GC_DAEMON ("GC Daemon"), GANG_WORKER ("Gang worker" ),
    PARALLEL_GC("Parallel GC", "ParallelGC"), PARALLEL_CMS("Parallel CMS"), CONCURRENT_GC("Concurrent GC"),
    GC_WORKER_THREAD("GC Worker Thread"),
    GC_SLAVE("GC Slave"), CONCURRENT_MARK_HELPER("Concurrent Mark Helper"),
    G1_CONCURRENT_REFINEMENT_THREAD("G1 Concurrent Refinement Thread"), CONCURRENT_MARK_GC_THREAD("Concurrent Mark GC Thread"),
    CONCURRENT_MARK_SWEEP_GC_THREAD("Concurrent Mark-Sweep GC Thread");

    private String[] grepStrings;

    private GCThreadType(String... grepStrings) {
        this.grepStrings = grepStrings;
    }

    public String[] getGrepStrings() {
        return this.grepStrings;
    }

    /**
     * Replaces the substrings on the shared enum constant, so matching changes for every caller.
     */
    public void setGrepStrings(String[] grepStrings) {
        this.grepStrings = grepStrings;
    }

    /**
     * Returns null for an invalid name or when nothing matches. Otherwise it scans the kinds in
     * declaration order and returns the first whose substring occurs in the name,
     * case-sensitively. Example: "GC task thread#0 (ParallelGC)" gives GC_TASK, not PARALLEL_GC,
     * because GC_TASK is listed first.
     */
    public static GCThreadType parseGCThreadType(final String threadName) {
        if(!StringUtil.isValid(threadName)) {
            return null;
        }

        for(GCThreadType type : values()) {
            for(String grepString : type.getGrepStrings()) {
                if(threadName.contains(grepString)) {
                    return type;
                }
            }
        }

        return null;
    }

    /**
     * Uses the first substring as the label, e.g. PARALLEL_GC shows "Parallel GC".
     */
    public String getDisplayText() {
        return this.grepStrings[0];
    }
}
