/*
 * Decides which monitored processes should be captured, persists those decisions and answers with
 * JSON listing the actions, reason tags and a timestamp, for both GET and POST requests. doProcess
 * drives the sequence: processGC and then processTop1 add capture commands and reasons into two
 * shared sorted sets. filterActions then keeps only commands for PIDs named in the "pids"
 * parameter, M3ActionsManager.saveActions records the survivors in a history file, and
 * buildM3FinResponse serializes the result. The history file is consulted through
 * isActionTakenRecently so that GC and CPU/memory triggers skip a process that was captured
 * recently. CPU and memory triggers fire when every sample in the recent window is at or above the
 * app's threshold.
 */
package com.renvalor.ycrash.api.m3;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.entity.Org;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.ThresholdLoader;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.entity.m3.M3ActionType;
import com.renvalor.ycrash.entity.m3.M3FinResponse;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3FinServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(M3FinServlet.class);
	/**
	 * File name appended directly to the history directory string to form the path used by every
	 * history check and by saveActions.
	 */
	public static final String M3_ACTION_HISTORY = "m3-action-history.txt";
	/**
	 * Request parameter holding dash-separated process ids, e.g. "101-202".
	 */
	public static final String PROCESS_IDS = "pids";
	/**
	 * Request parameter holding dash-separated app tokens, matched to the "pids" entries by
	 * position.
	 */
	public static final String M3_APP_TOKENS = "m3apptoken";
	/**
	 * Sentinel returned by both extractors when no id can be found; callers compare against it
	 * before building a command.
	 */
	public static final String NOT_AVAILABLE = "n/a";
	/**
	 * The id in a problem header ends at the first occurrence of this character after the label.
	 */
	public static final String MARKUP_START = "<";

	public M3FinServlet() {
		super();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * The order matters: both GC and top checks must fill the sets before filtering, and saving
	 * happens after filtering so the history holds only what is returned. Any exception that
	 * escapes, such as a missing "ts" parameter in processTop1, yields a plain-text failure
	 * message instead of JSON.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			s_logger.info("Received M3 Fin packet");
			// TreeSets keep actions and tags sorted and free of duplicates, so a process flagged
			// by both GC and CPU yields one capture command.
			Set<String> actions = new TreeSet<>();
			Set<String> tags = new TreeSet<>();
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3);
			// Different flags than the line above select the directory for the action history
			// file.
			String m3ActionsHistoryStorageDir = storeMan.computeStorageDir(request, Workflow.M3, Boolean.TRUE,
				Boolean.FALSE).toString();
			String m3ActionsHistoryStoragePath = m3ActionsHistoryStorageDir + M3_ACTION_HISTORY;

			Calendar currentTime = Calendar.getInstance();
			// Time fields are separated by dashes, giving a value like T10-15-30 in the time part.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
			String timestamp = format.format(currentTime.getTime());

			// process gc.json files
			processGC(storeMan, request, storagePath, m3ActionsHistoryStoragePath, actions, tags, currentTime);

			// process top output
			processTop1(request, m3ActionsHistoryStoragePath, actions, tags, currentTime);

			// The filtered set replaces the original, so actions for unmonitored processes are
			// neither saved nor returned.
			actions = filterActions(request, actions);

			// write history data to history file
			M3ActionsManager.saveActions(storeMan, m3ActionsHistoryStoragePath, actions, currentTime);

			String finResponse = buildM3FinResponse(actions, tags, timestamp);
			s_logger.info("m3Fin Response: " + finResponse);
			HttpResponseUtil.writeResponse(response, finResponse);
		} catch (Exception e) {
			s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
			HttpResponseUtil.writeResponse(response, "Failed to generated finResponse!");
		}
	}

	//Filter actions to avoid taking action for processes that are not being monitored
	public static Set<String> filterActions(HttpServletRequest request, Set<String> actions) {
		// Null or empty input is returned as is, so a null set stays null.
		if (actions == null || actions.size() == 0) {
			return actions;
		}

		Set<String> filteredActions = new TreeSet<>();
		Set<String> monitoredPIDs = getMonitoredPIDs(request);
		// With no "pids" parameter every action is dropped. Example: actions for 101 and 303 with
		// pids "101-202" leave only the capture command for 101.
		if (monitoredPIDs == null || monitoredPIDs.size() == 0) {
			return filteredActions;
		}

		for (String monitoredPID : monitoredPIDs) {
			for (String action : actions) {
				// An action is kept only when it is exactly the capture action for the monitored
				// PID. Only the first matching action per monitored PID is kept, because of the break.
				if (action.equals(M3ActionType.CAPTURE.getCommand() + monitoredPID)) {
					filteredActions.add(action);
					break;
				}
			}
		}
		return filteredActions;
	}

	/**
	 * Splits the "pids" parameter on '-': "101-202" gives {"101","202"}. A missing or invalid
	 * value gives an empty set.
	 */
	public static Set<String> getMonitoredPIDs(HttpServletRequest request) {
		Set<String> monitoredPIDs = new TreeSet<>();
		try {
			String pidsString = request.getParameter(PROCESS_IDS);
			if (!StringUtil.isValid(pidsString)) {
				return monitoredPIDs;
			}
			String[] pids = pidsString.split("-");
			for (String pid : pids) {
				monitoredPIDs.add(pid);
			}
		} catch (Exception e) {
			s_logger.error("Failed to extract MonitoredPIDs: " + ExceptionUtil.getDetails(e));
		}
		return monitoredPIDs;
	}

	/**
	 * Pairs each pid with the app token at the same position: pids "101-202" and tokens
	 * "appA-appB" give {101=appA, 202=appB}. A missing token parameter or fewer tokens than pids
	 * raises an exception that is logged, and the map keeps only the pairs added before it.
	 */
	public static Map<String, String> getAppNames(HttpServletRequest request) {
		Map<String, String> appNames = new HashMap<>();
		try {
			String pidsString = request.getParameter(PROCESS_IDS);
			String appNamesString = request.getParameter(M3_APP_TOKENS);

			if (!StringUtil.isValid(pidsString)) {
				return appNames;
			}

			String[] pids = pidsString.split("-");
			String[] appTokens = appNamesString.split("-");

			for (int pid = 0; pid < pids.length; pid++) {
				appNames.put(pids[pid], appTokens[pid]);
			}
		} catch (Exception e) {
			s_logger.error("Failed to extract MonitoredPIDs: " + ExceptionUtil.getDetails(e));
		}
		return appNames;
	}

	/**
	 * Runs the top analysis, adds device-problem actions, then for each pid/app pair writes top
	 * metrics and checks the stored CPU and memory metric files against thresholds. Exceptions
	 * here are not caught locally and end the request through doProcess's handler.
	 */
	protected static void processTop1(HttpServletRequest request, String m3ActionsHistoryStoragePath, Set<String> actions,
									 Set<String> tags, Calendar currentTime) {
		// Invoking the Top Analysis to get the Top Result that consists of the Working Set per Process Id.
		YCrashResult ycResult = ReportBuilder.doTopAnalysis(request, Workflow.M3);

		// Getting the token names from the http request and storing in Map.
		Map<String, String> appNames = getAppNames(request);

		// Retrieving the Org details from the http request.
		Org org = CloudUtil.getOrg(request);

		// This StoreMan is built from the request's Org, and the flags (false, true) select the
		// metrics directory rather than the history one.
		StoreMan storeMan = new StoreMan(org);
		// getting the file path.
		String storagePath = storeMan.computeStorageDir(request, Workflow.M3, false, true).toString();

		// Extracting Time stamp from the http request.
		String timeStamp = request.getParameter("ts");
		// The part after 'T' is the request time, e.g. "10-15-30", later parsed as 10:15:30. A
		// missing "ts" or one without 'T' throws.
		String[] dateTime = timeStamp.split("T");

		Boolean isDeviceGenericActionsEnabled = ThresholdLoader.isDeviceGenericErrorEnabled(org);

		createActionsForDeviceGenericProblems(ycResult, actions, tags, isDeviceGenericActionsEnabled);

		//iterating over each entry(app) in the Appnames map
		for (Map.Entry<String, String> app: appNames.entrySet()) {
			String processId = app.getKey();
			// A non-numeric pid throws and stops the loop for all remaining apps.
			Long pid = Long.parseLong(processId);

			// Finds the CPU and Memory metrics files for each process Id.
			List<String> cpuMetricsFilepath = storeMan.filterFiles(storagePath, processId + "-macro-cpu.txt");
			List<String> memoryMetricsFilepath = storeMan.filterFiles(storagePath, processId + "-macro-memory.txt");

			// Gets the TaskTableRow based on the process Id.
			TaskTableRow row = ycResult.getTopResult().getTable().get(pid);
			// Processes absent from the top table are skipped before any metrics are written or
			// thresholds checked.
			if (row == null) {
				continue;
			}

			// Writes the CPU and Memory usage values for each process id.
			M3MetricsWriter.writeTopMetrics(request, row.getCpu(), row.getMemory(), pid, app.getValue());

			// Without either metric file there is no history to compare, so no threshold action is
			// possible.
			if (cpuMetricsFilepath.isEmpty() && memoryMetricsFilepath.isEmpty()) {
				continue;
			}

			// Checks metrics if they are more than threshold values.
			filterAndTakeActions(storeMan, cpuMetricsFilepath, memoryMetricsFilepath, actions, tags, m3ActionsHistoryStoragePath, processId, currentTime, dateTime[1],
				app.getValue(), request);
		}
	}

	// Parses the read metrics data and retrieves only the metric value from each line.
	public static List<String> getValues(List<String> contents) {
		// Keeps the text after the first '=': "10-15-30=85.5" gives "85.5". A line without '='
		// throws.
		List<String> values = new ArrayList<>();
		for (String content : contents) {
			values.add(content.split("=")[1]);
		}
		return values;
	}

	/**
	 * Ignores header lines containing "Date:", turns each record's dash-separated time key into a
	 * LocalTime and keeps records inside the inclusive range. Only time of day is compared, so a
	 * range whose start is later than its end, as when it wraps past midnight, matches no record.
	 */
	public static List<String> filterRecordsBySameDayTime(List<String> allMetrics, LocalTime start, LocalTime end) {
		List<String> filteredContents = new ArrayList<>();
		s_logger.info("startTime: " + start.toString()+"");
		s_logger.info("endTime: " + end.toString()+"");
		for (String metric : allMetrics) {
			if (metric.contains("Date:")){
				continue;
			}
			String[] metrics = metric.split("=");


                LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));

                if (!metricTime.isBefore(start) && !metricTime.isAfter(end)) {
                    filteredContents.add(metric);
                }
            }

        return filteredContents;
	}

	/**
	 * Measures the gap in seconds between the second and third lines' timestamps, with 120 as the
	 * floor. Example: 10-00-00 and 10-01-00 give 60, returned as 120; 10-00-00 and 10-05-00 give
	 * 300. A file with fewer than three lines throws.
	 */
	protected static long getInterval(List<String> contents) {

		String[] startTime = contents.get(1).split("=");
		String[] endTime = contents.get(2).split("=");
		s_logger.info("startTime: " + startTime.toString() + "endDTime: " + endTime.toString());

		LocalTime startLocalTime = LocalTime.parse(startTime[0].replace("-", ":"));
		LocalTime endLocalTime =  LocalTime.parse(endTime[0].replace("-", ":"));
		long timeInterval = ChronoUnit.SECONDS.between(startLocalTime, endLocalTime);

		if (timeInterval < 120) {

			return 120;
		} else if (timeInterval > 120) {

			return timeInterval;
		}
		return timeInterval;
	}


	//Gets the metric values of the past two minutes, or of the longer interval recorded in the metrics file.
	private static List<String> getFilteredMetrics(List<String> metricsFilePaths, StoreMan storeMan, String time) {

		List<String> metrics = new ArrayList<>();
		s_logger.info("Filepaths: "+ metricsFilePaths.toString());
		for (String  metricsFilePath : metricsFilePaths) {

			List<String> metricContents = storeMan.read(metricsFilePath);
			long timeInterval = getInterval(metricContents);

			LocalTime currentTime = LocalTime.parse(time.replace("-", ":"));
			// LocalTime subtraction wraps around midnight: 00:01:00 minus 120 seconds is 23:59:00.
			LocalTime startTime = currentTime.minusSeconds(timeInterval);

			List<String> filteredMetrics = filterRecordsBySameDayTime(metricContents, startTime, currentTime);

            s_logger.info("filteredMetrics: "+ filteredMetrics.toString());
            if (timeInterval == 120 && filteredMetrics.size() < 4) {

				return null;
			} else {

				metrics = getValues(filteredMetrics);
			}
		}
		return metrics;
	}

	// Creates a capture action for the process id unless an action was taken for it recently.
	private static void createActions(StoreMan storeMan, Set<String> actions, Set<String> tags, String m3ActionsHistoryStoragePath,
									  String processId, M3ActionReasons reasonType, Calendar currentTime) {

		// The history is not updated until after filtering, so within one request both CPU and
		// memory can pass this check for the same pid; the set keeps one command while both reason
		// tags are added.
		if (!M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId, currentTime)) {
			actions.add(M3ActionType.CAPTURE.getCommand() + processId);
			tags.add(reasonType.getReason());
		}
	}

	// Checks whether all metric values are at or above the threshold value.
	private static Boolean checkMetrics(List<String> filteredValues, float threshold) {

		// An empty or null window never triggers an action.
		if (filteredValues == null || filteredValues.isEmpty()) {
			return false;
		}else {

			for (String value: filteredValues) {
				float metricValue = Float.parseFloat(value);
				// A single sample below the threshold cancels the action: threshold 80 with values
				// 85, 90, 79 gives false. A non-numeric value throws NumberFormatException.
				if (metricValue < threshold) {

					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Thresholds are looked up per app name. CPU and memory are judged independently, so either
	 * alone can add the capture command.
	 */
	public static void filterAndTakeActions(StoreMan storeMan, List<String> cpuMetricsFilepath,List<String> memoryMetricsFilepath, Set<String> actions, Set<String> tags,
											String m3ActionsHistoryStoragePath, String processId, Calendar currentTime, String time, String appName, HttpServletRequest request) {

		// Getting the threshold values for CPU and Memory per app.
		float cpuThreshold = Threshold.CPU_PERCENTAGE.value(appName, request);
		float memoryThreshold = Threshold.MEMORY_PERCENTAGE.value(appName, request);
		s_logger.info("Threshold values for the "+ appName + ": CPU : " + cpuThreshold + " Memory: " + memoryThreshold);

		List<String> filteredCPUValues = new ArrayList<>() ;
		List<String> filteredMemoryValues = new ArrayList<>();

		// Retrieves all the metrics of the past two minutes.
		if (cpuMetricsFilepath != null) {
			filteredCPUValues = getFilteredMetrics(cpuMetricsFilepath, storeMan, time);
		}
		if (memoryMetricsFilepath != null) {
			filteredMemoryValues = getFilteredMetrics(memoryMetricsFilepath, storeMan,time);
		}

		// Creates actions according to the metric value OR threshold values.
		if (checkMetrics(filteredCPUValues, cpuThreshold)) {

			createActions(storeMan, actions, tags, m3ActionsHistoryStoragePath, processId, M3ActionReasons.CPU_UTILIZATION, currentTime);
		}
		if (checkMetrics(filteredMemoryValues, memoryThreshold)) {
			createActions(storeMan, actions, tags, m3ActionsHistoryStoragePath, processId, M3ActionReasons.MEMORY_UTILIZATION, currentTime);
		}
	}

	protected static void createActionsForDeviceGenericProblems(YCrashResult ycResult, Set<String> actions,
																Set<String> tags, Boolean isGenericActionsEnabled) {
		// Unboxing a null flag here would throw.
		if (!isGenericActionsEnabled) {
			return;
		}
		ProblemPrinter rcaReport = ycResult.getRcaReport();
		Map<Pattern.Effect, List<ProblemCountDescription>> deviceProblemCountMap = rcaReport
				.getDeviceProblemCountMap();
		Collection<List<ProblemCountDescription>> values = deviceProblemCountMap.values();
		// Adds a capture command for every device problem whose header names a process, with no
		// history check and no match against app names. filterActions later keeps only monitored
		// pids.
		for (Iterator<List<ProblemCountDescription>> iterator = values.iterator(); iterator.hasNext();) {
			List<ProblemCountDescription> problemCountDescriptions = iterator.next();
			for (Iterator<ProblemCountDescription> problemsIterator = problemCountDescriptions.iterator(); problemsIterator
					.hasNext();) {
				ProblemCountDescription problemCountDescription = (ProblemCountDescription) problemsIterator.next();
				String headerDescription = problemCountDescription.getHeaderDescription();
				String processId = extractProcessIdFromHeader(headerDescription);
				if (!processId.equals(NOT_AVAILABLE)) {
					actions.add(M3ActionType.CAPTURE.getCommand() + processId);
					// The reason tag is chosen from the full header text, not from the extracted
					// id.
					tags.add(M3ActionReasons.getActionReason(headerDescription).getReason());
				}
			}
		}
	}

	//TODO: Old method. No longer used. Switch to processTop1
	protected static void processTop(HttpServletRequest request, String m3ActionsHistoryStoragePath, Set<String> actions,
									 Set<String> tags, Calendar currentTime) {

		// Invoking the Top Analysis to get the Rca Report.
		YCrashResult ycResult = ReportBuilder.doTopAnalysis(request, Workflow.M3);
		StoreMan storeMan = StoreMan.getInstance(request);

		// Getting the token names from the http request and storing in Map.
		Map<String, String> appNames = getAppNames(request);
		s_logger.info("Appnames and pids: " + appNames.toString());

		ProblemPrinter rcaReport = ycResult.getRcaReport();
		Map<Pattern.Effect, List<ProblemCountDescription>> deviceProblemCountMap = rcaReport
				.getDeviceProblemCountMap();
		Collection<List<ProblemCountDescription>> values = deviceProblemCountMap.values();
		for (Iterator<List<ProblemCountDescription>> iterator = values.iterator(); iterator.hasNext();) {
			List<ProblemCountDescription> problemCountDescriptions = iterator.next();
			for (Iterator<ProblemCountDescription> problemsIterator = problemCountDescriptions.iterator(); problemsIterator
					.hasNext();) {
				ProblemCountDescription problemCountDescription = (ProblemCountDescription) problemsIterator.next();
				String headerDescription = problemCountDescription.getHeaderDescription();
				String processId = extractProcessIdFromHeader(headerDescription);
				// Unlike the device-problem method, this requires the pid to be a known app and
				// not recently acted on.
				if (!processId.equals("n/a") && appNames.containsKey(processId)
						&& !M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId,
						currentTime)) {
					actions.add(M3ActionType.CAPTURE.getCommand() + processId);
					tags.add(M3ActionReasons.getActionReason(headerDescription).getReason());
				}
			}
		}
		// Writes top metrics for each known app, logging pids with no top row.
		for (Map.Entry<String, String> app : appNames.entrySet()) {
			Long pid = Long.parseLong(app.getKey());
			TaskTableRow tableRow = ycResult.getTopResult().getTable().get(pid);
			if (tableRow != null) {
				M3MetricsWriter.writeTopMetrics(request, tableRow.getCpu(), tableRow.getMemory(), pid, app.getValue());
			} else {
				s_logger.info("No Top Task found for process id: " + pid);
			}

		}


	}

	/**
	 * Each GC JSON file is named with its pid as a prefix. Metrics are written before the history
	 * check, so they are recorded even when the action is suppressed. An exception abandons the
	 * remaining files but is caught here, so top processing still runs.
	 */
	protected static void processGC(StoreMan storeMan, HttpServletRequest request, StringBuilder storagePath,
									String m3ActionsHistoryStoragePath, Set<String> actions, Set<String> tags, Calendar currentTime) {
		try {
			List<String> gcJsonFilePaths = storeMan.filterFiles(storagePath.toString(), YCrashDataType.GC.fileName());
			if (gcJsonFilePaths == null || gcJsonFilePaths.size() == 0) {
				return;
			}
			Map<String, String> appNames = getAppNames(request);
			for (String gcJsonFilePath : gcJsonFilePaths) {
				// A name that yields no id gives "n/a", which is then used as the process id for
				// the metrics and the history lookup.
				String processId = extractProcessId(storeMan, gcJsonFilePath);
				List<String> gcJson = storeMan.read(gcJsonFilePath);
				// Only the first line of the stored file is parsed as the JSON document.
				GCEasyJSONResponse gcResponse = new Gson().fromJson(gcJson.get(0), GCEasyJSONResponse.class);
				M3MetricsWriter.writeGCMetrics(request, gcResponse, processId, appNames.get(processId));
				if (M3ActionsManager.isActionTakenRecently(storeMan, m3ActionsHistoryStoragePath, processId,
						currentTime)) {
					continue;
				}

				// Any non-empty problem list triggers a capture tagged with the GC reason.
				if (gcResponse.getProblem() != null && gcResponse.getProblem().size() > 0) {
					actions.add(M3ActionType.CAPTURE.getCommand() + processId);
					tags.add(M3ActionReasons.GC.getReason());
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
		}
	}

	public static String extractProcessId(StoreMan storeMan, String gcJsonFilePath) {
		try {
			// Takes the file name after the last separator up to its first '-': "101-x" gives
			// "101". With no separator fileName stays null, and with no dash substring fails; both
			// exceptions are caught and give "n/a".
			int index = gcJsonFilePath.lastIndexOf(storeMan.separator());
			String fileName = null;
			if (index != -1) {
				fileName = gcJsonFilePath.substring(index + 1);
			}
			return fileName.substring(0, fileName.indexOf("-"));
		} catch (Exception e) {
			s_logger.error("Failed to extract process Id: " + ExceptionUtil.getDetails(e));
		}
		return NOT_AVAILABLE;
	}

	public static String extractProcessIdFromHeader(String header) {
		try {
			// Uses the last "Process Id:" label and skips PROCESS_ID_LEN characters past its
			// start, then reads up to the first '<'. A header without the label, or with no '<'
			// after it, gives "n/a".
			int index = header.lastIndexOf("Process Id:");
			String processIdAfterString = null;
			if (index == -1) {
				return NOT_AVAILABLE;
			}
			processIdAfterString = header.substring(index + RCAReportItemFactoryYC.PROCESS_ID_LEN);
			return processIdAfterString.substring(0, processIdAfterString.indexOf(MARKUP_START));
		} catch (Exception e) {
			s_logger.error("Failed to extract process Id: " + ExceptionUtil.getDetails(e));
		}
		return NOT_AVAILABLE;
	}

	/**
	 * Gson serializes the sorted sets as JSON arrays alongside the timestamp string.
	 */
	private static String buildM3FinResponse(Set<String> actions, Set<String> tags, String timestamp) {
		M3FinResponse response = new M3FinResponse();
		response.setActions(actions);
		response.setTags(tags);
		response.setTimestamp(timestamp);
		return new Gson().toJson(response);
	}
}
