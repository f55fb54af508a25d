/*
 * Splits a captured heap-substitute dump into four sections located by exact, whole-line header
 * matches. The class histogram comes before "VM.system_properties:", the properties run up to
 * "GC.heap_info:", the heap info runs up to "VM.flags:", and the flags run to the end. Each
 * section parser receives indices derived from these header positions and skips a fixed number of
 * lines after each header, so the spacing between sections must match the expected layout. Each
 * section catches its own errors, so a malformed section leaves its own field empty (null for heap
 * info) while the others are still filled. A missing header makes indexOf return -1, and the
 * derived indices then point to the wrong lines or to none.
 */
package com.renvalor.ycrash.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.parser.HeapStatsParser;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.heap.HDSub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubParser {

    private static final Logger s_logger = LogManager.getLogger(HDSubParser.class);
    
    public static final String SYSTEM_PROPERTIES = "VM.system_properties:";
    public static final String HEAP_INFO = "GC.heap_info:";
    public static final String FLAGS = "VM.flags:";
    
	public static HDSub parse(List<String> hdSubLines) {
	    HDSub hdSub = new HDSub();
	    try {
	        if(hdSubLines == null || hdSubLines.size() == 0) {
	            return hdSub;
	        }
	        
	        int systemPropertiesStartIndex = hdSubLines.indexOf(SYSTEM_PROPERTIES);
	        int heapInfoStartIndex = hdSubLines.indexOf(HEAP_INFO);
	        int flagsIndex = hdSubLines.indexOf(FLAGS);
	        
	        hdSub.setHeapClassHistogram(parseClassHistogram(hdSubLines, systemPropertiesStartIndex-1));
	        // The properties span from three lines past their header to the line just before
	        // "GC.heap_info:".
	        hdSub.setSystemProperties(parseSytemProperties(hdSubLines, systemPropertiesStartIndex, heapInfoStartIndex-1));
	        // The heap info section ends just before the "VM.flags:" line because subList excludes
	        // its end index.
	        hdSub.setHeapInfo(parseHeapInfo(hdSubLines, heapInfoStartIndex, flagsIndex));
	        hdSub.setFlags(parseFlags(hdSubLines, flagsIndex));
	    }catch(Exception e) {
	        s_logger.error("Failed to parse heap substitute: " + ExceptionUtil.getDetails(e));
	    }
		return hdSub;
	}

    /**
     * num     #instances         #bytes  class name
     * ----------------------------------------------
     *    1:           382        9452936  [I
     *    2:           645        8978664  [B
     *    3:           369         248904  org.apache.catalina.loader.WebappClassLoader
     *    4:         19493         623776  java.util.Hashtable$Entry
     *    5:          8684         555776  org.apache.catalina.loader.ResourceEntry
     */
	
	
	private static List<ObjectStatistics> parseClassHistogram(List<String> hdSubLines, int endIndex) {
	    // Reads a class histogram like the sample above. The line at endIndex-1 is the totals row,
	    // which supplies the total byte count used for each row's share. If that row has no size
	    // token, totalSize stays 0 and every percentage becomes Infinity, or NaN for a zero-size
	    // row. Rows that are missing tokens keep default values instead of failing.
	    List<ObjectStatistics> histogram = new ArrayList<ObjectStatistics>();
	    try {
	        if(hdSubLines == null || hdSubLines.size() == 0) {
	            return histogram;
	        }
	        StringTokenizer tokenizer = new StringTokenizer(hdSubLines.get(endIndex-1), " ");
	        long totalInstances = 0;
	        double totalSize = 0;
	        /*
	         * Ignore the token number
	         * {@see sample input comments above}
	         */
	        tokenizer.nextToken(); 
	        
	        if(tokenizer.hasMoreTokens()) {
	            totalInstances = Long.parseLong(tokenizer.nextToken());
	        }
	        if(tokenizer.hasMoreTokens()) {
	            totalSize = Double.parseDouble(tokenizer.nextToken());
	        }
	        /*
	         * Start line from 5 (skipping the stats comment lies)
	         * Take a look at the sample input above in the comments
	         * hdSubLines.get(5): "1:           382        9452936 [I" line is at index 5
	         */
	        for(int index = 5; index <= endIndex-2; index++) {
	            ObjectStatistics stats = new ObjectStatistics();
	            StringTokenizer tokens = new StringTokenizer(hdSubLines.get(index), " ");
	            double size = 0;
	            tokens.nextToken(); // Ignore the first token, it is just a number {@see sample input comments above}
	            if(tokens.hasMoreTokens()) {
	                stats.setCount(Long.parseLong(tokens.nextToken()));
	            }
	            if(tokens.hasMoreTokens()) {
	                // The size is parsed as a long but held in a double so that the division below
	                // is done in floating point.
	                size = Long.parseLong(tokens.nextToken());
	                stats.setSize((long)size);
	            }
	            if(tokens.hasMoreTokens()) {
	                stats.setClassName(tokens.nextToken());
	            }
	            // For example, a row of 9452936 bytes with a total of 18905872 gets a share of 50.
	            stats.setPercentage((float)((size/totalSize)*100));
	            histogram.add(stats);
	        }
	        
	    }catch(Exception e) {
	        s_logger.error("Failed to parse heap substitute class_histogram: " + ExceptionUtil.getDetails(e));
	    }
	    return histogram;
	}

	/*
	 * VM.system_properties: java.protocol.handler.pkgs=org.springframeworkntime.webutil.url java.awt.graphicsenv=sun.awt.X11GraphicsEnvironment java.endorsed.dirs=/usr/local/apache-tomcat-7.0.56-2/endorsed awt.toolkit=sun.awt.X11.XToolkit env.x=amd64 java.specification.name=Java Platform API Specification java.class.version=51.0 sun.boot.class.path=/usr/local/java/jdk1.7.0_40/jre/lib/resources.jar
	 */
	private static Map<String, String> parseSytemProperties(List<String> hdSubLines, int startIndex, int endIndex) {
	    Map<String, String> systemProperties = new HashMap<>();
	    try {
	        if(hdSubLines == null || hdSubLines.size() == 0) {
	            return systemProperties;
	        }
	        
	        // Skips the header line and the two lines after it, where the key=value lines begin.
	        startIndex = startIndex + 3;
	        
	        for(;startIndex <= endIndex;startIndex++) {
	            // Everything after the first '=' is kept as the value. A line with no
	            // '=', including a blank one, throws and ends the loop, keeping properties already
	            // read.
	            String[] tokens = hdSubLines.get(startIndex).split("=", 2);
	            // A repeated key overwrites its earlier value in the HashMap.
	            systemProperties.put(tokens[0], tokens[1]);
	        }
	    }catch(Exception e) {
	        s_logger.error("Failed to parse heap substitute system properties: " + ExceptionUtil.getDetails(e));
	    }
	    return systemProperties;
	}

	private static JVMHeapStats parseHeapInfo(List<String> hdSubLines, int startIndex, int endIndex) {
	    try {
	        // The section starts two lines after the "GC.heap_info:" header and is read by
	        // HeapStatsParser through a peeking iterator. Any exception, including invalid indices
	        // from a missing header, yields null rather than empty stats.
	        PeekingIterator<String> iterator = Iterators.peekingIterator(hdSubLines.subList(startIndex + 2, endIndex).iterator());
	        JVMHeapStats heapStats = HeapStatsParser.parseHeapStats(iterator);
	        return heapStats;
	    }catch(Exception e) {
	        return null;
	    }
	}
	
	/*
	 * VM.flags:  -XX:+HeapDumpOnOutOfMemoryError -XX:SurvivorRatio=1 -XX:MaxPermSize=256m -XX:PermSize=256m -XX:+PrintClassHistogramAfterFullGC -XX:+PrintClassHistogramBeforeFullGC -XX:GCTimeRatio=39 -XX:ThreadStackSize=1024 -XX:+UseConcMarkSweepGC -XX:+UseParNewGC -XX:+ExplicitGCInvokesConcurrent -XX:AdaptiveSizePolicyOutputInterval=1 -XX:CMSInitiatingPermOccupancyFraction=85 -XX:+PrintAdaptiveSizePolicy -XX:+PrintCommandLineFlags -XX:+PrintConcurrentLocks -XX:+PrintTenuringDistribution -XX:+PrintPromotionFailure -XX:+PrintFlagsFinal -XX:+PrintAdaptiveSizePolicy -XX:+PrintGCApplicationConcurrentTime -XX:+PrintGCApplicationStoppedTime -XX:+PrintGCCause -XX:+PrintGCDateStamps -XX:+PrintGCTaskTimeStamps -XX:+PrintGCTimeStamps -XX:+PrintInitialThreshold -XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:AdaptiveSizePolicyOutputInterval=1 -XX:+PrintTenuringDistribution -XX:+PrintGCCause -XX:+PrintGCTimeStamps -XX:+PrintGCDateStamps -XX:+PrintGCDetails -Xloggc:/opt/app/gc_logs/gc.txt -Djava.util.logging.config.file=/opt/app/tomcat/conf/logging.properties -Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager -XX:MaxPermSize=256m -Xms3g -Xmx3g -ea -Dcatalina.base=/opt/app/tomcat -Dcatalina.home=/opt/app/tomcat -Dwtp.deploy=/opt/app/tomcat/wtpwebapps -Djava.endorsed.dirs=/opt/app/tomcat/endorsed -Dfile.encoding=UTF-8
	 */
	private static List<String> parseFlags(List<String> hdSubLines, int startIndex) {
	    List<String> flags = new ArrayList<>();
	    try {
	        // If the dump contains the exact line "java.io.IOException: no such process" anywhere,
	        // no flags are returned.
	        if(hdSubLines == null || hdSubLines.size()==0 || hdSubLines.contains("java.io.IOException: no such process")) {
	            return flags;
	        }
	        
	        // Every line from two past the "VM.flags:" header to the end of the dump is split on
	        // single spaces. Runs of several spaces therefore add empty strings to the list.
	        startIndex = startIndex + 2;
	        for(;startIndex <= hdSubLines.size()-1;startIndex++) {
	            String[] tokens = hdSubLines.get(startIndex).split(" ");
	            flags.addAll(Arrays.asList(tokens));
	        }
	    }catch(Exception e) {
	        s_logger.error("Failed to parse heap substitute flags: " + ExceptionUtil.getDetails(e));
	    }
	    return flags;
	}

	
}
