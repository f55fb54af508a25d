/*
 * Maps each report tab to the page URL it should link to, and recognizes which tab a request is
 * on. get picks a page for each constant. gc, threadDump and heapDump first check the license
 * through LCFilter. They then check whether analysis output exists, either on the passed
 * YCrashResult or through ReportBuilder file checks, and fall back to no-data, tracker or
 * trimmed-heap pages; other constants use their first prefix. suffixURL then appends the query
 * that getReportParameters builds from the current request. isActive and isReportURL read the same
 * prefix arrays to match incoming URLs.
 */
package com.renvalor.ycrash.report;

import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each constant's first prefix is the link target. Every prefix, including bare query fragments
 * such as dumpType=gc, is also matched by isActive, and becomes a key of the report-URL map once
 * cut before any '?'.
 */
public enum ReportURL {
	overview("yc-report.jsp?"),
	
	gc("yc-load-report-gc?", "diamondgc-report.jsp","dumpType=gc"),
	threadDump("yc-load-report-ft?", "ft-thread-report-multi.jsp", "ft-thread-report.jsp", "dumpType=td"),
	top("yc-report-top.jsp?"),
	disk("yc-report-df.jsp?"),
	netStat("yc-report-netStat.jsp?"),
	vmStat("yc-report-vmstat.jsp?"),
	kernel("yc-report-kernel.jsp?"),
	applog("yc-report-applog.jsp?"),
	
	heapDump("yc-load-report-hd?","dumpType=hd","heap-report2_0.jsp","yc-report-trimmed-heap.jsp?"),
	trimmedHeap("yc-report-trimmed-heap.jsp?");
	
	private static final Logger s_logger =  LogManager.getLogger(ReportURL.class);
	
	public static final String FAULT = "fault";
	public static final String FAULT_PARAM = "&fault=t";
	//no-data pages for gc, td and hd reports
	public static final String NO_DATA_GC_REPORT_URL = "yc-report-no-data.jsp?dumpType=gc";
	public static final String NO_DATA_FT_REPORT_URL = "yc-report-no-data.jsp?dumpType=td";
	public static final String NO_DATA_HD_REPORT_URL = "yc-report-no-data.jsp?dumpType=hd";
	public static final String HD_ANALYSIS_TRACKER   = "yc-hd-analysis-tracker.jsp?dumpType=hd&inProgress=t";
	public static final String NO_LICENSE_PARAM = "&noLicense=true";
	
	private String[] urlPrefixes;
	
	//error page fault url
	public static final String FAULT_GC_REPORT_URL = "yc-report-no-data.jsp?dumpType=gc&fault=t";
	public static final String FAULT_FT_REPORT_URL = "yc-report-no-data.jsp?dumpType=td&fault=t";
	public static final String FAULT_HD_REPORT_URL = "yc-report-no-data.jsp?dumpType=hd&fault=t";
	
	public static final String NOT_ACTIVE = "";
	public static final String ACTIVE     = "active";
	public static final String NONE = "";
	public static final String NO_PARAM = "";
	
	ReportURL(String... urlPrefixes) {
		this.urlPrefixes = urlPrefixes;
	}
	
	
	public String[] getUrlPrefixes(){
		return urlPrefixes;
	}
	
	public String getUrlPrefix(){
		return urlPrefixes[0];
	}
	
	
	public String get(HttpServletRequest request){
		return get(null,request);
	}
	
	/**
	 * Any exception while choosing or suffixing the page is logged and yields an empty string.
	 */
	public String get(YCrashResult result, HttpServletRequest request){
		
		try{
			String uPrefix  = null;
			switch(this){
			case gc:	
				// Without the GC license the no-data page gets noLicense=true before the report
				// parameters, e.g. yc-report-no-data.jsp?dumpType=gc&noLicense=true&ou=...
				if(!LCFilter.isGCLicense()){
					uPrefix =  ReportURL.NO_DATA_GC_REPORT_URL+NO_LICENSE_PARAM;
					break;
				}
				uPrefix = (doesGCReportExist(result, request) ? urlPrefixes[0] : ReportURL.NO_DATA_GC_REPORT_URL );
				break;
				
				
			case threadDump:
				if(!LCFilter.isFTLicense()){
					uPrefix =  ReportURL.NO_DATA_FT_REPORT_URL+NO_LICENSE_PARAM;
					break;
				}
				uPrefix =  (doesTDReportExist(result, request) ? urlPrefixes[0] : ReportURL.NO_DATA_FT_REPORT_URL );
				break;	
			case heapDump:
				if(!LCFilter.isHHLicense()){
					uPrefix =  ReportURL.NO_DATA_HD_REPORT_URL+NO_LICENSE_PARAM;
					break;
				}
				// A heap report needs both stored output and a valid response from ReportBuilder.
				// Otherwise the checks below try the in-progress tracker, then the trimmed heap
				// page, then the no-data page, in that order.
				if(doesHDReportExist(result, request) && ReportBuilder.isValidHDResponse(request)){
					uPrefix =  urlPrefixes[0];
				}
				//checking if tracker is needed
				else if(ReportBuilder.doesHDAnalysisInProgressFileExist(request)){
					uPrefix = ReportURL.HD_ANALYSIS_TRACKER;
				}
				else if(ReportBuilder.doesHDSubFileExist(request)){
					uPrefix = trimmedHeap.getUrlPrefix();
				}
				else{
					// errorRedirect is popup when a thread dump report exists and docs when it
					// does not.
					uPrefix =  "yc-report-no-data.jsp?dumpType=hd"+( doesTDReportExist(result, request) ? "&errorRedirect=popup" : "&errorRedirect=docs");		
				}
				break;
			default:
				uPrefix =  urlPrefixes[0];
				break;
			}
			return ReportURL.suffixURL(uPrefix, request);
		}catch(Exception e){
			s_logger.error("Failed to build getOverviewURL: "+ExceptionUtil.getDetails(e));
		}	
		return  "";
	
	}

	/**
	 * A non-null result carrying GC output answers without touching storage; otherwise
	 * ReportBuilder checks for the GC file of this request. The thread and heap variants below
	 * follow the same pattern.
	 */
	public static boolean doesGCReportExist(YCrashResult result, HttpServletRequest request){
		if(result != null && result.getGcResult() !=null)
			return  Boolean.TRUE ;
				
		return ReportBuilder.doesGCFileExist(request);
	}
	
	public static boolean doesTDReportExist(YCrashResult result, HttpServletRequest request){
		if(result != null && result.getThreadResult() !=null)
			return  Boolean.TRUE ;
				
		return ReportBuilder.doesTDFileExist(request);
	}		
	
	public static boolean doesHDReportExist(YCrashResult result, HttpServletRequest request){
		if(result != null && result.getHeapResult() !=null)
			return  Boolean.TRUE ;
				
		return ReportBuilder.doesHDFileExist(request);
	}


	public static String suffixURL(String uPrefix, HttpServletRequest request){
		// A prefix ending in '?' takes the parameters directly and any other gets '&' first. For
		// example, yc-load-report-gc? becomes yc-load-report-gc?ou=...&de=...&app=...&ts=...; a
		// prefix rejected by StringUtil.isValid yields "".
		if(StringUtil.isValid(uPrefix))
			return new StringBuilder(uPrefix).append(uPrefix.endsWith("?") ? NONE : "&").append(ReportURL.getReportParameters(request)).toString();
		return "";
	}
	
	public String isActive(HttpServletRequest request){
		try{
			// Matching is by substring against the full URL including its query. So dumpType=td
			// marks threadDump active on any page carrying that parameter, and heapDump also
			// matches the trimmed heap page.
			String url   = ReportURL.getFullURL(request);
			for(String urlPrefix : this.getUrlPrefixes()){
				if(url.contains(urlPrefix))
					return ACTIVE;
			}
		}catch(Exception e){
			s_logger.error("Failed to build isActive: "+ExceptionUtil.getDetails(e));
		}		
		return NOT_ACTIVE;
	}
	
	
	/**
	 * The query string is added after '?' only when the client sent one.
	 */
	public static String getFullURL(HttpServletRequest request){
		StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
	    String queryString = request.getQueryString();

	    if (queryString == null) {
	        return requestURL.toString();
	    } else {
	        return requestURL.append('?').append(queryString).toString();
	    }
	}
	
	public static String ycParam(HttpServletRequest request){
		try{
			return  AppOffering.isYCrashReport(request) ? "&y=t" : ReportURL.NONE;
		}catch(Exception e){
			s_logger.error("Failed to compute ycParam: "+ExceptionUtil.getDetails(e));
		}
		return ReportURL.NONE;
	}
	
	
	public static String getReportParameters(HttpServletRequest request){
		try{
			Org org = CloudUtil.getOrg(request);
			
			StoreMan storeMan = new StoreMan(org);
			
			// When path is given it is the only parameter carried forward, and ou, de, app and ts
			// are dropped.
			String path = request.getParameter("path");
			
			if(path != null)
				return new StringBuilder().append("path").append("=").append(URLEncoder.encode(path, "UTF-8")).toString();
			
			// A missing ou falls back to the store's default for the org, and a missing app falls
			// back to yc. A missing de or ts reaches encodeParam, where String.valueOf turns null
			// into the text null.
			return new StringBuilder().append("ou").append("=").append(encodeParam(request.getParameter("ou") !=null ? request.getParameter("ou") : storeMan.defaultOU(org) ))
					.append("&").append("de").append("=").append(encodeParam(request.getParameter("de")))
					.append("&").append("app").append("=").append(encodeParam(request.getParameter("app") !=null ? request.getParameter("app") : "yc"))
					.append("&").append("ts").append("=").append(encodeParam(request.getParameter("ts")))
					.toString();
		}catch(Exception e){
			s_logger.error("Failed to get Report Parameters: "+ExceptionUtil.getDetails(e));
		}
		return NO_PARAM;
	}
	
	private static String encodeParam(Object value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	
	// map of all report urls, without their query part
	private static Map<String, Boolean> reportUrls = initReportLinkList();

	/**
	 * Runs during class initialization, after every constant exists and while reportUrls is still
	 * null, so the loop fills the map; yc-load-report-gc? is stored as yc-load-report-gc.
	 */
	private static Map<String, Boolean> initReportLinkList() {
		if (null != reportUrls) return reportUrls;
		
		reportUrls = new HashMap<String, Boolean>();
		ReportURL[] reportUrlsArray = ReportURL.values();
		
		for(ReportURL reportUrl: reportUrlsArray){
			String[] urls = reportUrl.getUrlPrefixes();
			for (String url: urls){
				int index = url.indexOf("?");
				if (index != -1) url = url.substring(0, index);
				reportUrls.put(url, Boolean.TRUE);
			}
		}
		
		return reportUrls;
	}
	
	// this utility method checks if the given path is one of the report url
	public static boolean isReportURL(String path) {
		try{
			// Leading slashes are stripped, so /yc-report.jsp matches overview's key, but any
			// query part stays and misses. A null path throws inside the try and gives false.
			path = path.replaceAll("^/+", "");
			return reportUrls.containsKey(path);
		}catch (Exception e){
			s_logger.error("Failed to check report url - "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
