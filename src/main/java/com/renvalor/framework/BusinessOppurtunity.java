/*
 * Lists GC-analysis findings, each with a label for logging and, for some, a recommendation
 * button. It also holds shared marketing and report-expiry message strings. Entries built with the
 * one-argument constructor have no widget text or URL, so widget returns "" for them.
 * Three-argument entries render an HTML anchor to their recommendation page. That anchor gets a
 * query parameter from ReportURL.ycParam when AppOffering.isYCrashReport holds for the request.
 * The marketing strings choose a Chinese or English variant through ChinaUtil.isChinese.
 */
package com.renvalor.framework;

import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.ThreadContext;

public enum BusinessOppurtunity {

	MEMORY_LEAK("Memory leak", "resolve memory leak", "./gc-recommendations/memory-leak-solution.jsp"),

	CONSECUTIVE_FULL_GC("Consecutive Full GCs", "resolve consecutive Full GCs",
			"./gc-recommendations/consecutive-full-gc-solution.jsp"), 

	POOR_THROUGHPUT("Poor Throughput", "increase throughput", "./gc-recommendations/through-solution.jsp"),

	APP_WAITING_FOR_RESOURCES("App waiting for resources", "fix this problem",
			"./gc-recommendations/real-greater-user-and-sys-solution.jsp"),

	SYS_MORE_THAN_USER_TIME("System time more than user time", "reduce sys time",
			"./gc-recommendations/sys-greater-user-solution.jsp"),

	FREQUENT_METADATA_GC_THRESHOLD("Frequent Metadata GC Threshold"),

	EVACUATION_GC_THRESHOLD("Evacuation GC Threshold"),

	LONG_PAUSE("Long GC Pause(s)", "reduce long GC pause", "./gc-recommendations/long-pause-solution.jsp"), 

	SAFE_POINT("Safe Point Threshold Exceeded", "better understand safepoint",
			"./gc-recommendations/safe-point-solution.jsp"),

	ALLOCATION_STALL("Application Threads stalled (i.e. paused) to keep up with GC", "better understand Allocation Stalled",
					"./gc-recommendations/allocation-stall-solution.jsp"),

	STRING_DEDUPLICATION("-XX:+UseStringDeduplication may be passed for better performance"),

	USE_COMPRESSED_OOPS("-XX:+UseCompressedOops is not recommended"), 

	GC_THREADS_LESS("-XX:ConcGCThreads or -XX:ParallelGCThreads count is quite low"),

	USE_GCLOG_FILE_ROTATION("-XX:+UseGCLogFileRotation is not recommended"), 

	CMS_DEPRECATED("CMS GC is deprecated"),

	SYSTEM_GC("System GC is explicitly invoked"),

	LOWER_GEN_SIZE("Lower Genration size"),

	G1_GENERATIONAL_SPACE_CONFIGURED("G1 Generation space is configured"), 
	
	MANY_METADATA_THRESHOLD("Too many metadata thresholds are triggered"),
	
	SESSION_DURATION_LIMITED ("Session duration is limited"),

	FILE_SIZE_LARGE ("Uploaded file is too large"),

	IMPORTANT_G1_ARGUMENTS("Important G1 GC arguments"),

	INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS("Benefits of setting initial and maximum memory size to the same value")
	;

	private String text;
	private String widgetText;
	private String widgetURL;

	public static final String BUSINESS_OPPURTUNITY = "Business Oppurtunity: ";
	public static final String CONTACT_US = HTMLGCReporter.newLine();
	public static final String REC_BUTTON_PREFIX = "<a target='_blank' class='btn btn-danger' style='border-radius: 4px;' role='button' href='";
	public static final String MARKETING_TEXT_CHINA = "reach out to us <a href=\"mailto:team@vendor.example\" class=\"underline\">team@vendor.example</a>";
	public static final String MARKETING_TEXT_ENG = "purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";
	public static final String FT_MARKETING_TEXT_ENG = "purchase <a href=\"ft-pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";
	/**
	 * Evaluated once, when the enum class initializes, so later calls to getMarketingText can
	 * differ from this cached value. Static fields initialize in textual order, so this must stay
	 * above PURCHASE_ENTERPRISE and the other strings built from it.
	 */
	public static final String MARKETING_TEXT = getMarketingText();
	public static final String FT_MARKETING_TEXT = getFTMarketingText();
	public static final String PURCHASE_ENTERPRISE = "Please " + MARKETING_TEXT;
	
	public static final String FT_PURCHASE_ENTERPRISE = "Please " + FT_MARKETING_TEXT;

	public static final String RECOMMEND_ENTERPRISE = "We recommend you to " + MARKETING_TEXT;
	/**
	 * Ends with "2. ", so whatever a caller appends becomes the second recommendation.
	 */
	public static final String FILE_SIZE_TOO_LARGE = "File size is too large. We recommend:<br/>"
			+ "1. Break down the file in to smaller files and upload once again<br/>" 
			+ "2. ";
	
	public static final String REPORT_EXPIRED = "Apologies. As we are offering this as a free service, reports will expire after 30 days. " + PURCHASE_ENTERPRISE;
	public static final String FT_REPORT_EXPIRED = "Apologies. As we are offering this as a free service, reports will expire after 30 days. " + FT_PURCHASE_ENTERPRISE;	

	/**
	 * Leaves widgetText and widgetURL null, which makes widget return "" and widgetURL return
	 * null.
	 */
	BusinessOppurtunity(String text) {
		this.text = text;
	}

	BusinessOppurtunity(String text, String widgetText, String widgetURL) {
		this.text = text;
		this.widgetText = widgetText;
		this.widgetURL = widgetURL;
	}

	/**
	 * Reads the "FILE" key from the log4j thread context; if no file was put there for this
	 * thread, the message shows "null".
	 */
	public String logMessage() {
		return BUSINESS_OPPURTUNITY + text + ", GC File:" + ThreadContext.get("FILE");
	}

	/**
	 * Example: for LONG_PAUSE without the extra parameter, this returns "Read our recommendations
	 * to " + the button prefix + "./gc-recommendations/long-pause-solution.jsp'>reduce long GC
	 * pause</a>".
	 */
	public String widget(HttpServletRequest request) {
		if(StringUtil.isValid(widgetURL)) {
			String ycURLParam = (AppOffering.isYCrashReport(request)) ? "?" + ReportURL.ycParam(request): ""; 
			return "Read our recommendations to " + REC_BUTTON_PREFIX + widgetURL + ycURLParam  + "'>" + widgetText + "</a>";
		} else {
			return "";
		}
	}
	
	public String widgetURL() {
		return widgetURL;
	}

	/**
	 * Re-evaluates ChinaUtil.isChinese on each call, unlike the cached MARKETING_TEXT.
	 */
	public static String getMarketingText() {
		return (ChinaUtil.isChinese()) ? MARKETING_TEXT_CHINA : MARKETING_TEXT_ENG;
	}

	public static String getFTMarketingText() {
		return (ChinaUtil.isChinese()) ? MARKETING_TEXT_CHINA : FT_MARKETING_TEXT_ENG;
	}

}
