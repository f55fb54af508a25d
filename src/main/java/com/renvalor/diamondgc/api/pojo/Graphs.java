/*
 * Carries four graph payloads as strings: heap after GC, heap before GC, GC duration and GC pause
 * duration. No constructor is declared, so every field starts null and stays so until its setter
 * runs, and setters store values unchecked.
 */
package com.renvalor.diamondgc.api.pojo;

public class Graphs {

    private String heapAfterGCGraph;
    private String heapBeforeGCGraph;
    private String gcDurationGraph;
    private String gcPauseDurationGCGraph;

    public String getHeapBeforeGCGraph() {
        return heapBeforeGCGraph;
    }

    public void setHeapBeforeGCGraph(String heapBeforeGCGraph) {
        this.heapBeforeGCGraph = heapBeforeGCGraph;
    }

    public String getHeapAfterGCGraph() {
        return heapAfterGCGraph;
    }

    public void setHeapAfterGCGraph(String heapAfterGCGraph) {
        this.heapAfterGCGraph = heapAfterGCGraph;
    }

    public String getGcDurationGraph() {
        return gcDurationGraph;
    }

    public void setGcDurationGraph(String gcDurationGraph) {
        this.gcDurationGraph = gcDurationGraph;
    }

    public String getGcPauseDurationGCGraph() {
        return gcPauseDurationGCGraph;
    }

    public void setGcPauseDurationGCGraph(String gcPauseDurationGCGraph) {
        this.gcPauseDurationGCGraph = gcPauseDurationGCGraph;
    }
}
