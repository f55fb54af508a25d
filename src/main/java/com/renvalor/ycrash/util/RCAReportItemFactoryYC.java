package com.renvalor.ycrash.util;

import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.SecurityUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Words the root-cause (RCA) items of an incident and records each in the ProblemPrinter. Every
 * builder returns the recorded item, whose counter is its item number. Process items carry
 * "Process Id:" followed by the pid and a tag, from which M3FinServlet reads the pid back.
 */
public class RCAReportItemFactoryYC {

	public static final String PROCESS_ID = "Process Id:";
	public static final int PROCESS_ID_LEN = PROCESS_ID.length();

	public static final String CPU_USAGE = "CPU usage is greater than ";
	public static final String MEMORY_USAGE = "Memory usage is greater than ";
	public static final String SYS_TIME = "System(sys) time is very high. ";
	public static final String WA_TIME = "Waiting(wa) time is very high. ";
	public static final String ST_TIME = "Stolen (st) CPU time is very high. ";
	public static final String SI_TIME = "Software Interrupts(si) time is very high. ";
	public static final String HI_TIME = "Hardware Interrupts(hi) time is very high. ";
	public static final String NI_VALUE = "Nice(ni) value is very high. ";
	public static final String SYS_GREATER_THAN_US = "System(sys) time is greater than User(us) time. ";
	public static final String FREE_MEMORY_10 = "Free memory is less than 10% of total memory. ";
	public static final String FREE_MEMORY_5 = "Free memory is less than 5% of total memory. ";
	public static final String SWAP_10 = "Used swap memory is more than 10% of total memory. ";

	/**
	 * A process whose average CPU is above the threshold, e.g. "CPU usage is greater than 80%.
	 * Process Id:1234&lt;br/&gt;java -jar app.jar (95.5%)".
	 */
	public static ProblemCountDescription buildCPUUsageItem(ProblemPrinter rcaReport, long pid, String command, float cpu, float threshold) {
		String text = CPU_USAGE + format(threshold) + "%. " + PROCESS_ID + pid + "<br/>" + StringUtils.defaultString(SecurityUtil.forHtmlContent(command)) + " (" + format(cpu) + "%)";
		return add(rcaReport, Severity.DANGER, Pattern.CPU_USAGE, text, null);
	}

	/**
	 * A process whose average memory is above the threshold (% of the host's memory).
	 */
	public static ProblemCountDescription buildMemoryUsageItem(ProblemPrinter rcaReport, long pid, String command, float memory, float threshold) {
		String text = MEMORY_USAGE + format(threshold) + "%. " + PROCESS_ID + pid + "<br/>" + StringUtils.defaultString(SecurityUtil.forHtmlContent(command)) + " (" + format(memory) + "%)";
		return add(rcaReport, Severity.DANGER, Pattern.MEMORY_USAGE, text, null);
	}

	/**
	 * A host-wide finding of top (CPU time split, free memory, swap): text is one of the sentences
	 * above, value the measured average in %.
	 */
	public static ProblemCountDescription buildHostItem(ProblemPrinter rcaReport, Pattern pattern, String text, float value, Severity severity) {
		return add(rcaReport, severity, pattern, text + "Average: " + format(value) + "%", null);
	}

	/**
	 * A file system used at or above the disk threshold of the app.
	 */
	public static ProblemCountDescription buildDiskUsageItem(ProblemPrinter rcaReport, String appName, String url, String fileSystem, HttpServletRequest request) {
		String text = "Disk usage of " + SecurityUtil.forHtmlContent(fileSystem) + " is greater than "
				+ format(Threshold.DISK_PERCENTAGE.value(appName, request)) + "%. ";
		return add(rcaReport, Severity.DANGER, Pattern.DISK_USAGE, text, url);
	}

	/**
	 * A finding in the application log, e.g. an OutOfMemoryError or the count of error lines.
	 */
	public static ProblemCountDescription buildAppLogItem(ProblemPrinter rcaReport, String url, String text, Severity severity) {
		return add(rcaReport, severity, Pattern.APP_LOG_DANGER, SecurityUtil.forHtmlContent(text) + ". ", url);
	}

	/**
	 * The problems the GC, thread dump or heap dump analysis found (pattern GC, THREAD or HEAP),
	 * linked to that report.
	 */
	public static ProblemCountDescription buildAnalysisItem(ProblemPrinter rcaReport, Pattern pattern, String text, String url) {
		return add(rcaReport, Severity.DANGER, pattern, SecurityUtil.forHtmlContent(text), url);
	}

	/**
	 * Records the item; the header and the inline text also link to url when one is given.
	 */
	private static ProblemCountDescription add(ProblemPrinter rcaReport, Severity severity, Pattern pattern, String text, String url) {
		String linked = (url == null) ? text : text + "&nbsp;<a href=\"" + SecurityUtil.forHtmlContent(url) + "\">See details</a>";
		ProblemCountDescription item = rcaReport.buildProblemCountDescription(severity, pattern, linked, linked, text, stripTags(text), linked);
		rcaReport.addProblemCount(item);
		return item;
	}

	private static String format(float value) {
		return (value == Math.rint(value)) ? String.valueOf((long) value) : String.valueOf(Math.round(value * 100d) / 100d);
	}

	private static String stripTags(String text) {
		return text.replace("<br/>", " ").replaceAll("<[^>]*>", "");
	}
}
