/*
 * Parses a text heap dump given as a list of lines by cutting it into runs of consecutive lines,
 * parsing each run as a separate job on a shared thread pool, and merging the per-job HeapDump
 * results into one. The jobs share this instance only through getClassId, which hands out one
 * integer id per distinct class name, and combineResult attaches the id-to-name map to the merged
 * dump. setLineCount must be called before parse to change the run size.
 */
package com.renvalor.heaphero.parser.simpleheapdump;

import com.google.common.collect.Lists;
import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.framework.executor.JobResult;
import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConcurrentHDParser {
    private static final Logger s_logger = LogManager.getLogger(ConcurrentHDParser.class);
    /**
     * Static, so every instance and every parse call submit their jobs to this one pool.
     */
    private static FastThreadExecutor executor = new FastThreadExecutor("HDParser", 20, 500, 1000);
    
    private Map<String, Integer> classDictionary = new ConcurrentHashMap<String, Integer>();
    private Map<Integer, String> classDictionaryInverse = new ConcurrentHashMap<Integer, String>();
    /**
     * Changed only inside synchObj; because it is pre-incremented, the first class gets 1, which
     * leaves 0 for a null name.
     */
    private int counter = 0;
    private Object synchObj = new Object();
    
    public ConcurrentHDParser() {
        
    }
    
    /**
     * The same name gets the same id across all jobs: names A, B, A arriving in that order get 1,
     * 2, 1. Without the re-check under the lock, two jobs that miss the same name at once could
     * give it two ids.
     */
    public Integer getClassId(String className) {
        if(className==null) {
            return 0;
        }
        Integer id = classDictionary.get(className);
        if(id!=null) {
            return id;
        }
        else {
            synchronized (synchObj) {
                // another job may have added the name since the lookup above
                id = classDictionary.get(className);
                if (id != null) {
                    return id;
                }
                classDictionary.put(className, ++counter);
                classDictionaryInverse.put(counter, className);
                return counter;
            }
        }
    }
    
    public HeapDump parse(List<String> content) {
        List<HDParserJob> jobs = buildJobs(content);
        MemoryProfiler.printMemoryUsage("Number of Jobs: "+ jobs.size());
        List<JobResult> jobResults = executor.executeJobs(jobs, 3 * 60 * 1000);
        return combineResult(jobResults);
    }
    
    public static final int LINE_COUNT = 500000;
    private int lineCount = LINE_COUNT;
    private List<HDParserJob> buildJobs(List<String> content) {
        
        // Lists.partition returns consecutive views of getLineCount() lines, with a shorter last
        // one: 1,200,000 lines give runs of 500,000, 500,000 and 200,000. A size of 0 or less
        // makes it throw IllegalArgumentException. Cuts fall by line count alone, not at record
        // headers.
        List<List<String>> partionedLines = Lists.partition(content, getLineCount());
        List<HDParserJob> jobs = new ArrayList<HDParserJob>();
        for(List<String> list: partionedLines) {
            jobs.add(new HDParserJob(list, this));
        }
        
        return jobs;
    }
    
    private HeapDump combineResult(List<JobResult> jobResults) {
        HeapDump heapDump = new HeapDump();
        heapDump.setClassDictionaryInverse(classDictionaryInverse);
        for(JobResult jobResult: jobResults) {
            try {
                HeapDump jobHeapDump = (HeapDump)jobResult.getResult();
                heapDump.add(jobHeapDump);
            }
            catch(Exception e) {
                // One failed result aborts the whole parse instead of returning a partial dump.
                s_logger.error("Failed to get result: " + ExceptionUtil.getDetails(e));
                throw new IllegalStateException("Failed to get result of heap dump parser job", e);
            }
        }
        
        return heapDump;
    }
    
    /**
     * Runs its own HDParser on one run, but passes the enclosing parser so that every run draws
     * its class ids from one dictionary.
     */
    private class HDParserJob extends Job {
        private List<String> jobContents;
        private ConcurrentHDParser concurrentParser;
        
        public HDParserJob(List<String> jobContents, ConcurrentHDParser parser) {
            this.jobContents = jobContents;
            this.concurrentParser = parser;
        }
        
        @Override
        public String toString() {
            return "HDParserJob [jobContents=" + jobContents.size() + "]";
        }
        
        @Override
        public Object doWork() throws Exception {
            HDParser parser = new HDParser();
            HeapDump heapDump = parser.parse(jobContents, concurrentParser);
            return heapDump;
        }
    }
    
    private int getLineCount() {
        return lineCount;
    }
    
    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }
}
