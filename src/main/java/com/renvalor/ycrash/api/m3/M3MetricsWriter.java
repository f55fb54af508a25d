/*
 * Appends GC and CPU/memory readings for one process to plain-text metric files under the M3
 * workflow storage directory. Both public methods build the same base path from the storage
 * directory, the host-port, the "de" request parameter, the process name and the process id. They
 * check that this path stays inside the storage directory, then add one suffix per metric. Each
 * file holds "Date:" header lines followed by time=value lines, and a header is written only when
 * the file does not yet list that date. Exceptions are logged rather than thrown.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3MetricsWriter {
	
	private static final Logger s_logger = LogManager.getLogger(M3MetricsWriter.class);
	/**
	 * Each suffix is appended to the shared base path: writeGCMetrics uses the three GC suffixes
	 * and writeTopMetrics the two macro ones.
	 */
	public static final String TP_FILENAME_SUFFIX = "-m3-gc-throughput.txt"; // GC metrics - throughput
    public static final String PAUSE_FILENAME_SUFFIX = "-m3-gc-pauseTime.txt"; // GC metrics - pause time
    public static final String OCR_FILENAME_SUFFIX = "-m3-gc-creationRate.txt"; // GC metrics - object creation rate
    public static final String CPU_FILENAME_SUFFIX = "-macro-cpu.txt"; // CPU metrics
    public static final String MEM_FILENAME_SUFFIX = "-macro-memory.txt"; // memory metrics
    /**
     * EQUALS joins time and value in each data line, and T splits the "ts" parameter into its date
     * and time parts.
     */
    public static final String EQUALS = "=";
    public static final String T = "T";
	
	/**
	 * Writes one time=value line each for throughput percentage, average pause time and average
	 * allocation rate. It returns without writing when gcResponse is null or the host-port is not
	 * valid.
	 */
	public static void writeGCMetrics(HttpServletRequest request, GCEasyJSONResponse gcResponse, String processID, String processName) {
		
        try {
			if(gcResponse == null) { return; }
			
        	String hostPort = LCFilter.getHostPort();
        	
        	//Avoid GC metrics and top metrics go to no-name folder
        	if (StringUtil.isValid(hostPort)) {
	        	StoreMan storeMan = StoreMan.getInstance(request);
	        	String storageDir = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE).toString();
	    		// The base path is storageDir + separator + hostPort-de-processName-processID. A
	    		// null "de" parameter or process name appends the text "null".
	    		StringBuilder storagePath = new StringBuilder(storageDir)
	    								.append(storeMan.getStorageHandler().separator())
	    								.append(LCFilter.getHostPort())
	    								.append("-")
	    								.append(request.getParameter("de"))
	    								.append("-")
	    								.append(processName)
	    								.append("-")
	    								.append(processID)
	    								;
	    		
	    		// Rejects base paths whose normalized form leaves storageDir, such as when "de" or
	    		// processName carries ".." segments, so nothing is written outside that directory.
	    		if (!isWithinDir(storageDir, storagePath.toString())) {
	    			s_logger.error("GC metrics path is outside the storage directory: " + storagePath);
	    			return;
	    		}
	    		
	    		String throughputFilepath = storagePath + TP_FILENAME_SUFFIX;
	    		String pauseTimeFilepath = storagePath + PAUSE_FILENAME_SUFFIX;
	    		String ocrFilepath = storagePath + OCR_FILENAME_SUFFIX;
	    		
	    		// ts must look like <date>T<time>, so the split puts the date at [0] and the time
	    		// at [1]. A null ts throws before anything is written. A ts without T lets the
	    		// date header be written, then throws at timestamps[1]. In both cases the catch
	    		// below logs the exception.
	    		String timestamp = request.getParameter("ts");
	    		String[] timestamps = timestamp.split(T);
	    		
	    		// A date header is appended only when the file is missing or readM3Metrics has no
	    		// key for this date, so calls with the same date do not repeat the header.
	    		if(storeMan.doesFileExist(throughputFilepath)) {
	    			Map<String, List<String>> tpMetrics = storeMan.readM3Metrics(throughputFilepath);
	    			if(!tpMetrics.keySet().contains(timestamps[0]))	    				
	    				storeMan.createOrAppend(throughputFilepath, Arrays.asList("Date:" + timestamps[0]));
	    		}
	    		else {
	    			storeMan.createOrAppend(throughputFilepath, Arrays.asList("Date:" + timestamps[0]));
	    		}	    
	    		// The value line is appended on every call after the header check, and the
	    		// pause-time and creation-rate files repeat the same pattern.
	    		storeMan.createOrAppend(throughputFilepath, Arrays.asList(timestamps[1] + EQUALS + gcResponse.getGcKPI().getThroughputPercentage()));
	    		
	    		if(storeMan.doesFileExist(pauseTimeFilepath)) {
	    			Map<String, List<String>> tpMetrics = storeMan.readM3Metrics(pauseTimeFilepath);
	    			if(!tpMetrics.keySet().contains(timestamps[0]))	    				
	    				storeMan.createOrAppend(pauseTimeFilepath, Arrays.asList("Date:" + timestamps[0]));
	    		}
	    		else {
	    			storeMan.createOrAppend(pauseTimeFilepath, Arrays.asList("Date:" + timestamps[0]));
	    		}	    
	    		storeMan.createOrAppend(pauseTimeFilepath, Arrays.asList(timestamps[1] + EQUALS + gcResponse.getGcKPI().getAveragePauseTime()));
	    		
	    		if(storeMan.doesFileExist(ocrFilepath)) {
	    			Map<String, List<String>> tpMetrics = storeMan.readM3Metrics(ocrFilepath);
	    			if(!tpMetrics.keySet().contains(timestamps[0]))	    				
	    				storeMan.createOrAppend(ocrFilepath, Arrays.asList("Date:" + timestamps[0]));
	    		}
	    		else {
	    			storeMan.createOrAppend(ocrFilepath, Arrays.asList("Date:" + timestamps[0]));
	    		}	    
	    		storeMan.createOrAppend(ocrFilepath, Arrays.asList(timestamps[1] + EQUALS + gcResponse.getGcStatistics().getAvgAllocationRate()));
        	} else {
                s_logger.error("Host-port is null");
        	}
    		
        } catch (Exception e) {
            s_logger.error("Failed to write the GC metrics to the metrics file: " + ExceptionUtil.getDetails(e));
        }
		
	}
	
	/**
	 * Follows the same path-building, containment check and header logic as writeGCMetrics for the
	 * cpu and memory readings. The floats are written in Java's float string form, so 12.5f
	 * becomes "12.5".
	 */
	public static void writeTopMetrics(HttpServletRequest request, float cpu, float memory, Long processID, String processName) {
        try {
        	String hostPort = LCFilter.getHostPort();
        	
        	//Avoid GC metrics and top metrics go to no-name folder
        	if (StringUtil.isValid(hostPort)) {
        		
	        	StoreMan storeMan = StoreMan.getInstance(request);
	        	String storageDir = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE).toString();
	    		
	    		StringBuilder storagePath = new StringBuilder(storageDir)
	    											.append(storeMan.getStorageHandler().separator())
	    											.append(hostPort)
	    											.append("-")
	    											.append(request.getParameter("de"))
	    											.append("-")
	    											.append(processName)
	    											.append("-")
	    											.append(processID)
	    											;
	    		
	    		if (!isWithinDir(storageDir, storagePath.toString())) {
	    			s_logger.error("Top metrics path is outside the storage directory: " + storagePath);
	    			return;
	    		}
	    		
	    		String topCPUFilepath = storagePath + CPU_FILENAME_SUFFIX;
	    		String topMemFilepath = storagePath + MEM_FILENAME_SUFFIX;;
	    		
	    		String timestamp = request.getParameter("ts");
	    		String[] timestamps = timestamp.split(T);
	    		
	    		if(storeMan.doesFileExist(topCPUFilepath)) {
	    			Map<String, List<String>> tpMetrics = storeMan.readM3Metrics(topCPUFilepath);
	    			if(!tpMetrics.keySet().contains(timestamps[0]))	    				
	    				storeMan.createOrAppend(topCPUFilepath, Arrays.asList("Date:" + timestamps[0]));
	    		}
	    		else {
	    			storeMan.createOrAppend(topCPUFilepath, Arrays.asList("Date:" + timestamps[0]));
	    		}
	    		storeMan.createOrAppend(topCPUFilepath, Arrays.asList(timestamps[1] + EQUALS + cpu));
	    		
	    		if(storeMan.doesFileExist(topMemFilepath)) {
	    			Map<String, List<String>> tpMetrics = storeMan.readM3Metrics(topMemFilepath);
	    			if(!tpMetrics.keySet().contains(timestamps[0]))	    				
	    				storeMan.createOrAppend(topMemFilepath, Arrays.asList("Date:" + timestamps[0]));
	    		}
	    		else {
	    			storeMan.createOrAppend(topMemFilepath, Arrays.asList("Date:" + timestamps[0]));
	    		}
	    		storeMan.createOrAppend(topMemFilepath, Arrays.asList(timestamps[1] + EQUALS + memory));
        	} else {
                s_logger.error("Host-Port is null");
        	}
        } catch (Exception e) {
            s_logger.error("Failed to write the CPU & memory to the metrics file: " + ExceptionUtil.getDetails(e));
        }		
	}
	
	/**
	 * Normalizes both paths and compares them by path elements, not characters. For dir
	 * "/data/m3", the path "/data/m3/h-d-p-1" passes, while "/data/m3/../x" (normalized to
	 * "/data/x") and "/data/m3x" fail. The base itself does not count as inside.
	 */
	private static boolean isWithinDir(String dir, String path) {
		Path base = Paths.get(dir).normalize();
		Path target = Paths.get(path).normalize();
		// An empty base has no element to compare against, so the target must instead be relative
		// and must not begin by climbing out with "..".
		if (base.toString().isEmpty()) {
			return !target.isAbsolute() && !target.startsWith("..");
		}
		return target.startsWith(base) && !target.equals(base);
	}
}
