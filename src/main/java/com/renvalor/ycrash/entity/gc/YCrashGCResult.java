/*
 * Holds one GC log analysis summary as text values plus a list of problem descriptions. The
 * constructor fills every field, and setters replace them one at a time.
 */
package com.renvalor.ycrash.entity.gc;

import java.util.List;

//GC LOgs analyzer results

public class YCrashGCResult {

   private String reportURL;
   private String throughput; //GC Logs throughput
   private String avgPauseTime;  // GC LOgs pauses time
   private String maxPauseTime;
   private List<String> problem;  //GC LOgs analyzer results are the set of issues or problems found with gc logs like consecutive full gc's or premature promotions etc.
   /**
    * Stored as a String like the other metrics; this class does no parsing or formatting of any
    * value.
    */
   private String heapAfterGCGraph;


    /**
     * Arguments are stored as given, with no null checks or copying, so the caller's problem list
     * stays shared with this object.
     */
    public YCrashGCResult(String reportURL,String throughput, String avgPauseTime, String maxPauseTime,List<String> problem ,String heapAfterGCGraph) {

        this.reportURL = reportURL;
        this.throughput = throughput;
        this.avgPauseTime = avgPauseTime;
        this.maxPauseTime = maxPauseTime;
        this.problem=problem;
        this.heapAfterGCGraph=heapAfterGCGraph;

    }
    public String getHeapAfterGCGraph() {
        return heapAfterGCGraph;
    }

    public void setHeapAfterGCGraph(String heapAfterGCGraph) {
        this.heapAfterGCGraph = heapAfterGCGraph;
    }

    /**
     * Returns the same list reference that was passed in, so changes made through it show up here.
     */
    public List<String> getProblem() {
        return problem;
    }

    /**
     * Replaces the list set by the constructor and is the only setter that writes the problem
     * field.
     */
    public void setIsProblem(List<String> problem) {
        this.problem = problem;
    }

    public String getReportURL() {
        return reportURL;
    }

    public void setReportURL(String reportURL) {
        this.reportURL = reportURL;
    }

    public String getThroughput() {
        return throughput;
    }

    public void setThroughput(String throughput) {
        this.throughput = throughput;
    }

    public String getAvgPauseTime() {
        return avgPauseTime;
    }

    public void setAvgPauseTime(String avgPauseTime) {
        this.avgPauseTime = avgPauseTime;
    }

    public String getMaxPauseTime() {
        return maxPauseTime;
    }

    public void setMaxPauseTime(String maxPauseTime) {
        this.maxPauseTime = maxPauseTime;
    }



}
