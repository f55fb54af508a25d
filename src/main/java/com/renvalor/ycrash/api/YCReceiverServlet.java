/*
 * Turns each agent request into stored incident files through analyze, the hook overridden from
 * BaseAPIServlet, in a fixed order: validate dt, resolve the incident folder, register the device,
 * count a new RCA incident, then store either the raw lines or an in-process analysis. The GC and
 * thread dump analyses run on a mock child request marked with RECEIVER_CHILD. That mark keeps the
 * upload hooks handleEEGCUpload and handleEEFTUpload from turning the request into a second
 * incident, while uploads made directly to those APIs get a new incident folder through
 * createIncident. Two static locks make the registry check and the first-artefact check atomic
 * within one JVM.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.AttendanceRegistryUtil;
import com.renvalor.ycrash.util.IncidentTracker;
import com.renvalor.ycrash.util.NotesUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Receives one artefact of an incident per request from the agent (or a bundle upload): the body
 * is the artefact, "dt" its data type (YCrashDataType text), "de", "ts" and "app" name the
 * incident. The artefact is stored in the incident folder under its data type's file name. GC logs
 * and thread dumps are analysed in process by the GC and thread dump APIs, and their JSON answers
 * are stored instead (gc-api-response.json, td-api-response.json), with the error counts in
 * notes.txt. Each device is entered once a day in the attendance registry, and the first artefact
 * of an incident writes the month's incident and agent counts (IC, AC) into its notes.
 */
public class YCReceiverServlet extends BaseAPIServlet {

	private final static Logger s_logger = LogManager.getLogger(YCReceiverServlet.class);

	public static final String DT = "dt";
	public static final String PID = "pid";
	public static final String XML_ROOT_ELEMENT = "ycrashReceiver";

	/** Request attribute that marks a request the receiver hands to the GC or thread dump API. */
	public static final String RECEIVER_CHILD = "ycReceiverChild";

	/**
	 * Keeps the time part free of colons, with hyphens between hours, minutes and seconds.
	 */
	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

	/**
	 * Shared by every receiver instance in this JVM, so the folder check and the IC and AC write
	 * in countNewIncident happen as one step; it does not reach other JVMs.
	 */
	private static final Object NEW_INCIDENT_LOCK = new Object();

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Checks the API key, reads the artefact and stores it; answers a JSON Response, or the API
	 * error answer.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Both verbs go into the base servlet's POST handling, which the overridden hooks below
		// tailor to the receiver.
		super.doPost(request, response);
	}

	/**
	 * @return the workflow whose storage root takes the artefacts: RCA here, M3 in M3ReceiverServlet.
	 */
	public Workflow getWorkflow() {
		// Besides choosing the storage root, this value decides in analyze whether new incidents
		// are counted (RCA only) and in storeGCAnalysis whether a pid names the GC answer (M3
		// only).
		return Workflow.RCA;
	}

	@Override
	protected Object analyze(String filePath, String fileName, List<String> lines, HttpServletRequest request,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits)
			throws Exception {
		YCrashDataType dataType = getDataType(request);
		// Rejecting here, before any storage work, means an unknown or missing dt leaves no
		// folder, attendance entry or incident count behind.
		if (dataType == null) {
			throw new IllegalArgumentException("Unknown data type (parameter 'dt'): " + request.getParameter(DT));
		}
		if (dataType == YCrashDataType.HEAP_DUMP) {
			throw new IllegalArgumentException("Heap dumps are received by the heap dump receiver");
		}

		StoreMan storeMan = StoreMan.getInstance(request);
		StringBuilder storageDir = storeMan.computeStorageDir(request, getWorkflow());
		s_logger.info("Received " + dataType.getText() + " (" + (lines == null ? 0 : lines.size()) + " lines) for " + storageDir);

		// Attendance is written before the incident is counted, so the device sending this first
		// artefact is already in today's registry when countAgents totals the month.
		registerAttendance(storeMan, request);
		if (getWorkflow() == Workflow.RCA) {
			// This has to run before any artefact is written into storageDir, because an existing
			// folder is what tells countNewIncident the incident was already counted.
			countNewIncident(storeMan, storageDir, request);
		}

		switch (dataType) {
		case GC:
			storeGCAnalysis(storeMan, storageDir, filePath, fileName, lines, request, authData, origin);
			break;
		case THREAD_DUMP:
			storeTDAnalysis(storeMan, storageDir, filePath, fileName, lines, request, authData, origin);
			break;
		case NOTES:
			// Notes are appended rather than created because countNewIncident may already have put
			// the IC and AC lines into the same file.
			storeMan.createOrAppend(computeCrashRecordFilePath(storageDir, dataType), lines);
			break;
		default:
			storeMan.create(computeCrashRecordFilePath(storageDir, dataType), lines);
			break;
		}

		Response answer = new Response();
		answer.setStatus(Boolean.TRUE);
		answer.setMessage(dataType.getText() + " received");
		// The answer names only the type that arrived; for a GC log or a thread dump, the analysis
		// result is in the stored file, not in this answer.
		return new Gson().toJson(answer);
	}

	private void storeGCAnalysis(StoreMan storeMan, StringBuilder storageDir, String filePath, String fileName, List<String> lines,
			HttpServletRequest request, AuthData authData, String origin) throws Exception {
		// The child carries the agent's parameters, attributes and API key, plus RECEIVER_CHILD,
		// so the GC API sees the agent's context while its upload hook skips it.
		MockHttpServletRequest gcRequest = buildGCChildRequest(request);
		Object answer = new GCAPIServlet().analyze(filePath, fileName, lines, gcRequest, authData, origin, AcceptType.JSON,
				GCAPIServlet.GC_XML_ROOT_ELEMENT, false);
		List<String> json = Collections.singletonList(String.valueOf(answer));

		// M3 keeps one answer per monitored process: <pid>-gc-api-response.json
		String target = computeCrashRecordFilePath(storageDir, YCrashDataType.GC);
		// Without a valid pid, an M3 answer keeps the plain GC file name, as in RCA.
		if (getWorkflow() == Workflow.M3 && StringUtil.isValid(request.getParameter(PID))) {
			target = storeMan.buildFilePath(storageDir.toString(), StoreMan.clean(request.getParameter(PID)) + "-" + YCrashDataType.GC.fileName());
		}
		storeMan.create(target, json);
		// NotesUtil gets the same single JSON line that was stored, together with storageDir,
		// whichever target path was used.
		NotesUtil.writeGCErrorCount(storeMan, json, storageDir);
	}

	private void storeTDAnalysis(StoreMan storeMan, StringBuilder storageDir, String filePath, String fileName, List<String> lines,
			HttpServletRequest request, AuthData authData, String origin) throws Exception {
		MockHttpServletRequest tdRequest = buildChildRequest(request);
		tdRequest.setAttribute(RECEIVER_CHILD, Boolean.TRUE);
		Object answer = new FastThreadAPIServlet().analyze(filePath, fileName, lines, tdRequest, authData, origin, AcceptType.JSON,
				FastThreadAPIServlet.FT_XML_ROOT_ELEMENT, false);
		List<String> json = Collections.singletonList(String.valueOf(answer));
		// Thread dump answers are never split by pid; M3 and RCA both write the one file.
		storeMan.create(computeCrashRecordFilePath(storageDir, YCrashDataType.THREAD_DUMP), json);
		NotesUtil.writeTDErrorCount(storeMan, json, storageDir);
	}

	/**
	 * On the first artefact of an incident, counts it (IC, the month's incidents) and the month's
	 * agents (AC) into its notes, which LLCFilter holds against the licence limits.
	 */
	private static void countNewIncident(StoreMan storeMan, StringBuilder storageDir, HttpServletRequest request) {
		synchronized (NEW_INCIDENT_LOCK) {
			// The first artefact writes its notes into this folder, so from the second artefact on
			// the folder exists and the method returns here.
			if (storeMan.getStorageHandler().doesFolderExist(storageDir.toString())) {
				return;
			}
			// IC comes from IncidentTracker for this request; AC is the number of distinct devices
			// over the incident's month.
			int incidentCount = IncidentTracker.getIC(request);
			int agentCount = countAgents(storeMan, storeMan.buildWWW(request));
			storeMan.createOrAppend(computeCrashRecordFilePath(storageDir, YCrashDataType.NOTES),
					Arrays.asList("IC=" + incidentCount, "AC=" + agentCount));
			s_logger.info("New incident " + storageDir + ": IC=" + incidentCount + ", AC=" + agentCount);
		}
	}

	/**
	 * @return the number of devices in the attendance registries of the incident's month.
	 */
	public static int countAgents(StoreMan storeMan, WhereWhenWho www) {
		Set<String> devices = new HashSet<>();
		LocalDate day = LocalDate.of(Integer.parseInt(www.yy), Integer.parseInt(www.mm), 1);
		// The loop moves one day at a time and stops once plusDays crosses into the next month, so
		// a 30-day month takes 30 passes and month lengths need no table.
		for (int month = day.getMonthValue(); day.getMonthValue() == month; day = day.plusDays(1)) {
			// Only the day changes, zero-padded to two digits, so day 5 becomes "05".
			WhereWhenWho dayWWW = new WhereWhenWho(www.ou, www.yy, www.mm, String.format("%02d", day.getDayOfMonth()), www.de, www.app, www.ts);
			String registryPath = storeMan.computeAttendanceRegistryPath(dayWWW, Workflow.RCA);
			List<String> dayDevices = storeMan.doesFileExist(registryPath) ? storeMan.read(registryPath) : null;
			if (dayDevices == null) {
				continue;
			}
			for (String device : dayDevices) {
				// Lines are trimmed and blank ones are skipped, and the set counts a device listed
				// on several days once: one device on days 03 and 17, plus another on 17, gives 2.
				if (device != null && !device.isBlank()) {
					devices.add(device.trim());
				}
			}
		}
		return devices.size();
	}

	/**
	 * Enters the incident's device in the day's attendance registry, once a day.
	 */
	private void registerAttendance(StoreMan storeMan, HttpServletRequest request) {
		try {
			WhereWhenWho www = storeMan.buildWWW(request);
			// The path is computed for this servlet's workflow, while countAgents always reads the
			// RCA registries.
			String registryPath = storeMan.computeAttendanceRegistryPath(www, getWorkflow());
			// Locking the AttendanceRegistryUtil class object makes the read, the check and the
			// write one step for all code in this JVM that locks it, so concurrent artefacts from
			// one device enter it once.
			synchronized (AttendanceRegistryUtil.class) {
				List<String> devices = storeMan.doesFileExist(registryPath) ? storeMan.read(registryPath) : null;
				// Whole lines as read are compared with the untrimmed device name; a missing
				// registry counts as empty and gets its first entry.
				if (devices == null || !devices.contains(www.de)) {
					AttendanceRegistryUtil.writeToAttendanceRegistry(storeMan, registryPath, www.de, www.timestamp(),
							String.valueOf(getWorkflow() == Workflow.M3));
				}
			}
		} catch (Exception e) {
			// A failure is only logged, so an attendance problem never rejects the artefact.
			s_logger.error("Failed to register the attendance: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * @return a request that carries the parent's parameters, attributes, address and API key, to
	 *         hand to another servlet in process.
	 */
	public static MockHttpServletRequest buildChildRequest(HttpServletRequest parentRequest) {
		// Only request metadata is copied, not the body; callers hand the lines to the target
		// analyze call separately.
		MockHttpServletRequest childRequest = new MockHttpServletRequest(parentRequest.getMethod(), parentRequest.getRequestURI());
		childRequest.setScheme(parentRequest.getScheme());
		childRequest.setServerName(parentRequest.getServerName());
		childRequest.setServerPort(parentRequest.getServerPort());
		childRequest.setContextPath(parentRequest.getContextPath());
		childRequest.setRemoteAddr(parentRequest.getRemoteAddr());
		childRequest.setRemoteHost(parentRequest.getRemoteHost());
		childRequest.setParameters(parentRequest.getParameterMap());

		Enumeration<String> names = parentRequest.getAttributeNames();
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			// Each attribute object is set on the child as is, so whatever was stored on the
			// parent is visible to the target servlet.
			childRequest.setAttribute(name, parentRequest.getAttribute(name));
		}
		CloudUtil.setOrgInChildRequest(parentRequest, childRequest);

		String apiKey = getAPIKey(parentRequest);
		if (apiKey != null) {
			// getSession creates a session on the mock request to hold the key under API_KEY;
			// without a key, no session is made here.
			HttpSession session = childRequest.getSession();
			session.setAttribute(API_KEY, apiKey);
		}
		return childRequest;
	}

	/**
	 * @return the child request the GC API analyses the incident's GC log with.
	 */
	public MockHttpServletRequest buildGCChildRequest(HttpServletRequest parentRequest) {
		MockHttpServletRequest gcRequest = buildChildRequest(parentRequest);
		gcRequest.setAttribute(RECEIVER_CHILD, Boolean.TRUE);
		return gcRequest;
	}

	/**
	 * @return dir joined with the data type's file name, e.g. ".../10-15-00/" and GC give
	 *         ".../10-15-00/gc-api-response.json".
	 */
	public static String computeCrashRecordFilePath(StringBuilder storageDir, YCrashDataType dataType) {
		String dir = storageDir.toString();
		// A separator is added only when dir is non-empty and lacks one. For example,
		// ".../10-15-00" gives ".../10-15-00/" plus the file name on a Unix host, and an empty dir
		// gives the bare file name.
		if (!dir.isEmpty() && !dir.endsWith("/") && !dir.endsWith(File.separator)) {
			dir = dir + File.separator;
		}
		return dir + dataType.fileName();
	}

	/**
	 * @return the data type the parameter "dt" names, or null for none or an unknown one.
	 */
	public static YCrashDataType getDataType(HttpServletRequest request) {
		String dt = request.getParameter(DT);
		return dt == null ? null : YCrashDataType.fromText(dt.trim());
	}

	/**
	 * A GC log posted to the GC API (not through this receiver) becomes an incident of its own on
	 * an incident deployment: the API answer, the host and app, and the tag.
	 */
	public void handleEEGCUpload(GCAnalysisResult result, String shareURL, HttpServletRequest request, Boolean isAPIUpload, String tag) {
		// Nothing is stored without a result, for a request the receiver handed on (that artefact
		// already belongs to its incident), or outside a YC deployment.
		if (result == null || isReceiverChild(request) || !AppOffering.isYCDeployment()) {
			return;
		}
		try {
			String json = String.valueOf(APIResponseBuilder.buildResponse(result, shareURL, null, AcceptType.JSON, false, null, null, request));
			createIncident(request, YCrashDataType.GC, json, tag);
		} catch (Exception e) {
			// The exception is logged and kept here, so it never reaches the caller of this hook.
			s_logger.error("Failed to store the GC upload as an incident: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Same as handleEEGCUpload for thread dumps posted to the thread dump API.
	 */
	public void handleEEFTUpload(MultiDumpAnalysisResult comparativeResult, List<AnalysisResult> results, String url,
			TopAnalysisResult topResult, HttpServletRequest request, Boolean isAPIUpload, String tag) {
		if (results == null || results.isEmpty() || isReceiverChild(request) || !AppOffering.isYCDeployment()) {
			return;
		}
		try {
			String json = String.valueOf(ThreadDumpAPIResponseBuilder.buildResponse(comparativeResult, results, url, AcceptType.JSON, request, topResult));
			createIncident(request, YCrashDataType.THREAD_DUMP, json, tag);
		} catch (Exception e) {
			s_logger.error("Failed to store the thread dump upload as an incident: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * True for a request the receiver hands on, and for a heap report's own call to the thread
	 * dump API ("hh=t", TDContentBuilder): neither is an upload of its own.
	 */
	private static boolean isReceiverChild(HttpServletRequest request) {
		// A null request also counts as a child, so the hooks do nothing without a request.
		return request == null || Boolean.TRUE.equals(request.getAttribute(RECEIVER_CHILD)) || "t".equals(request.getParameter("hh"));
	}

	/**
	 * Stores an API answer as a new incident: the host (parameter "de", else the caller's host),
	 * the app (parameter "app") and now as its time.
	 */
	private void createIncident(HttpServletRequest request, YCrashDataType dataType, String json, String tag) {
		MockHttpServletRequest incidentRequest = buildChildRequest(request);
		// The host comes from de when it is valid, else from the caller's remote host, else the
		// literal "host", so the folder always has a host part.
		String de = StringUtil.isValid(request.getParameter(StoreMan.DE)) ? request.getParameter(StoreMan.DE) : request.getRemoteHost();
		incidentRequest.setParameter(StoreMan.DE, StringUtil.isValid(de) ? de : "host");
		// A new SimpleDateFormat is built per call because instances are not thread-safe.
		incidentRequest.setParameter(StoreMan.TS, new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date()));
		incidentRequest.removeParameter(StoreMan.PATH);

		StoreMan storeMan = StoreMan.getInstance(incidentRequest);
		WhereWhenWho www = storeMan.buildWWW(incidentRequest);
		StringBuilder storageDir = storeMan.computeStorageDir(www, getWorkflow(), false, false);
		List<String> lines = Collections.singletonList(json);
		storeMan.create(computeCrashRecordFilePath(storageDir, dataType), lines);
		storeMan.create(computeCrashRecordFilePath(storageDir, YCrashDataType.META_DATA),
				Arrays.asList("hostName=" + www.de, "appName=" + www.app));
		if (StringUtil.isValid(tag)) {
			// The tag goes into notes, where the error counts written below also end up.
			storeMan.createOrAppend(computeCrashRecordFilePath(storageDir, YCrashDataType.NOTES), Arrays.asList("tags=" + tag));
		}
		// Any type other than GC is treated as a thread dump answer here; the two callers pass
		// only GC or THREAD_DUMP.
		if (dataType == YCrashDataType.GC) {
			NotesUtil.writeGCErrorCount(storeMan, lines, storageDir);
		} else {
			NotesUtil.writeTDErrorCount(storeMan, lines, storageDir);
		}
		s_logger.info("API upload stored as the incident " + storageDir);
	}

	@Override
	public String getDefaultBucketName(Org org) {
		return S3FormBuilder.getBucketName(App.YC, org);
	}

	@Override
	public String getXMLRootElement() {
		return XML_ROOT_ELEMENT;
	}

	/**
	 * The artefacts reach the bucket through StoreMan; the raw payload stays local.
	 */
	@Override
	public boolean canUploadToS3() {
		return Boolean.FALSE;
	}
}
