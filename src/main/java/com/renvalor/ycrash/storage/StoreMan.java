/*
 * Maps incident coordinates to storage paths and back, and forwards file operations to the storage
 * handler chosen for the org. A StoreMan wraps one org and its handler. The path methods build
 * month, day, device and incident folders from a WhereWhenWho; buildWWW derives that WhereWhenWho
 * from request parameters, and generateWWW parses it back from a folder path. Every folder segment
 * passes through clean before it is joined. The read helpers turn stored files into metadata,
 * notes, M3 metrics and Incident objects.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.entity.Org;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.parser.MetaDataParser;
import com.renvalor.ycrash.parser.NotesParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The incident storage: picks the storage handler (local disk under uploadDir, or the S3 or GCS
 * bucket of the storage configuration) and owns the folder layout.
 *
 * <pre>
 * &lt;root&gt;/&lt;ou&gt;/&lt;yyyy&gt;/&lt;mm&gt;                                  month folder (incident-tracker.txt, M3 metrics)
 * &lt;root&gt;/&lt;ou&gt;/&lt;yyyy&gt;/&lt;mm&gt;/&lt;dd&gt;/                           day folder (&lt;dd&gt;-attendance-registry.txt)
 * &lt;root&gt;/&lt;ou&gt;/&lt;yyyy&gt;/&lt;mm&gt;/&lt;dd&gt;/&lt;de&gt;/&lt;app&gt;/&lt;HH-mm-ss&gt;/   incident folder
 * &lt;root&gt;/&lt;ou&gt;/&lt;de&gt;/                                      device folder (M3 action history)
 * </pre>
 * root is the ycrash root for the RCA workflow and the m3 root for M3. The coordinates come from
 * the request: ou (else the part before '@' of the API key, else the default OU), de, app (else
 * "yc") and ts (yyyy-MM-ddTHH-mm-ss); or path, an incident folder relative to the root. Every
 * name is reduced to letters, digits, '.', '_' and '-', so no request reaches outside the root.
 */
public class StoreMan {

	private final static Logger s_logger = LogManager.getLogger(StoreMan.class);

	public static final String OU = "ou";
	public static final String DE = "de";
	public static final String APP = "app";
	public static final String TS = "ts";
	public static final String PATH = "path";

	public static final String DEFAULT_APP = "yc";
	public static final String DEFAULT_OU = "default";
	public static final String DATE = "Date:";
	public static final String ATTENDANCE_REGISTRY_SUFFIX = "-attendance-registry.txt";

	/** yyyy-MM-ddTHH-mm-ss, as the agents send ts. */
	private static final Pattern TIMESTAMP = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})T(.+)$");

	/**
	 * A shared local-disk instance with no org, built once when the class loads.
	 */
	private static final StoreMan s_localDisk = new StoreMan(null, LocalDiskHandler.getInstance());

	/**
	 * The org whose handler this is; it is null for the shared local-disk instance.
	 */
	private final Org org;
	private final StorageHandler storageHandler;

	/**
	 * Storage of the org: its bucket, else the configured S3 or GCS bucket, else local disk.
	 */
	public StoreMan(Org org) {
		this(org, chooseHandler(org));
	}

	private StoreMan(Org org, StorageHandler storageHandler) {
		this.org = org;
		this.storageHandler = storageHandler;
	}

	/**
	 * @return the storage of the request's org.
	 */
	public static StoreMan getInstance(HttpServletRequest request) {
		// A new StoreMan is created on every call, and each one chooses its handler afresh.
		return new StoreMan(CloudUtil.getOrg(request));
	}

	/**
	 * @return the local-disk storage, whatever is configured.
	 */
	public static StoreMan getLocalDisk() {
		return s_localDisk;
	}

	private static StorageHandler chooseHandler(Org org) {
		// GCS is checked first, so when it is configured an org's own bucket name is not
		// consulted. S3 is chosen when it is configured globally or when the org names a bucket.
		if (StorageConfigurations.isGCSConfigured()) {
			return new GCSHandler(org);
		}
		if (StorageConfigurations.isS3Configured() || (org != null && StringUtil.isValid(org.getBucketName()))) {
			return new AWSS3Handler(org);
		}
		return LocalDiskHandler.getInstance();
	}

	public StorageHandler getStorageHandler() {
		return storageHandler;
	}

	public String separator() {
		return storageHandler.separator();
	}

	public String rootDir() {
		return storageHandler.ycRootDir();
	}

	public String m3RootDir() {
		return storageHandler.m3RootDir();
	}

	/**
	 * @return true when the files go to a bucket rather than local disk.
	 */
	public boolean isRemoteStorage() {
		return !(storageHandler instanceof LocalDiskHandler);
	}

	/**
	 * @return the OU whose incidents are shown when a request names none: the handler's (licensee,
	 *         else the first OU folder), else the org's name, else "default".
	 */
	public String defaultOU(Org org) {
		String ou = null;
		try {
			ou = storageHandler.defaultOU();
		} catch (Exception e) {
			// the local root does not exist before the first upload
			s_logger.debug("No default OU from storage: " + ExceptionUtil.getDetails(e));
		}
		// The handler's OU and the org name are cleaned like any folder name; with neither,
		// "default" is returned.
		if (StringUtil.isValid(ou)) {
			return clean(ou);
		}
		if (org != null && StringUtil.isValid(org.getOrgName())) {
			return clean(org.getOrgName());
		}
		return DEFAULT_OU;
	}

	/**
	 * @return the incident folder of the request, ending with the separator.
	 * @throws IllegalArgumentException when the request names no incident (de and ts, or path)
	 */
	public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow) {
		// Both level flags set to false select the full incident folder.
		return computeStorageDir(request, workflow, false, false);
	}

	/**
	 * @param deviceLevel true: the device folder &lt;root&gt;/&lt;ou&gt;/&lt;de&gt;/, ending with the separator
	 * @param monthLevel true: the month folder &lt;root&gt;/&lt;ou&gt;/&lt;yyyy&gt;/&lt;mm&gt;, without a trailing separator
	 * @return the incident folder (both false), ending with the separator.
	 * @throws IllegalArgumentException when the request names no incident
	 */
	public StringBuilder computeStorageDir(HttpServletRequest request, Workflow workflow, boolean deviceLevel, boolean monthLevel) {
		return computeStorageDir(buildWWW(request), workflow, deviceLevel, monthLevel);
	}

	/**
	 * Same as above, from the incident's coordinates.
	 */
	public StringBuilder computeStorageDir(WhereWhenWho www, Workflow workflow, boolean deviceLevel, boolean monthLevel) {
		String sep = separator();
		// Only the M3 workflow uses the m3 root; every other workflow, including null, uses the
		// ycrash root.
		StringBuilder dir = new StringBuilder(workflow == Workflow.M3 ? m3RootDir() : rootDir())
				.append(sep).append(clean(www.ou));
		// The device folder skips year and month: root/ou/de/.
		if (deviceLevel) {
			return dir.append(sep).append(clean(www.de)).append(sep);
		}
		dir.append(sep).append(clean(www.yy)).append(sep).append(clean(www.mm));
		// The month folder is returned here without a trailing separator, matching what
		// readIncidents expects.
		if (monthLevel) {
			return dir;
		}
		// ts is cleaned like the other segments, so HH-mm-ss keeps its dashes on disk.
		return dir.append(sep).append(clean(www.dd)).append(sep).append(clean(www.de))
				.append(sep).append(clean(www.app)).append(sep).append(clean(www.ts)).append(sep);
	}

	/**
	 * @return the day folder of the incident, ending with the separator.
	 */
	public StringBuilder computeDayDir(WhereWhenWho www, Workflow workflow) {
		String sep = separator();
		// The day folder is the month folder plus dd, ending with the separator.
		return computeStorageDir(www, workflow, false, true).append(sep).append(clean(www.dd)).append(sep);
	}

	/**
	 * @return the file of the day's attendance registry (one device a line).
	 */
	public String computeAttendanceRegistryPath(WhereWhenWho www, Workflow workflow) {
		// With dd 07, the registry file is 07-attendance-registry.txt inside the day folder.
		return computeDayDir(www, workflow).append(clean(www.dd)).append(ATTENDANCE_REGISTRY_SUFFIX).toString();
	}

	/**
	 * Reads the incident's coordinates from the request: the parameter path, else ou, de, app and ts.
	 *
	 * @throws IllegalArgumentException when neither names an incident
	 */
	public WhereWhenWho buildWWW(HttpServletRequest request) {
		String path = request.getParameter(PATH);
		if (StringUtil.isValid(path)) {
			// path is split on "/" whatever the storage separator is, and only its last seven
			// segments are used. It takes precedence over the other parameters.
			WhereWhenWho www = parseWWW(path.trim(), "/");
			if (www == null) {
				throw new IllegalArgumentException("Invalid incident path: " + path);
			}
			return www;
		}

		String de = request.getParameter(DE);
		String ts = request.getParameter(TS);
		// de and ts are both required, while ou and app have fallbacks.
		if (!StringUtil.isValid(de) || !StringUtil.isValid(ts)) {
			throw new IllegalArgumentException("The incident is not named: parameters 'de' and 'ts' are required");
		}
		Matcher matcher = TIMESTAMP.matcher(ts.trim());
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid timestamp '" + ts + "', expected yyyy-MM-ddTHH-mm-ss");
		}
		String app = request.getParameter(APP);
		// Month and day are padded to two digits, so a ts of yyyy-3-7T13-05-09 gives the folders
		// 03 and 07 and the ts 13-05-09.
		return new WhereWhenWho(computeOU(request), matcher.group(1), pad(matcher.group(2)), pad(matcher.group(3)),
				de.trim(), StringUtil.isValid(app) ? app.trim() : DEFAULT_APP, matcher.group(4));
	}

	private String computeOU(HttpServletRequest request) {
		String ou = request.getParameter(OU);
		// The literal text "null" counts as no OU.
		if (StringUtil.isValid(ou) && !"null".equals(ou.trim())) {
			return ou.trim();
		}
		String apiKey = APIServlet.getAPIKey(request);
		// An API key must have text before an '@'. The OU is everything before the last '@', so
		// a@b@k gives a@b.
		if (apiKey != null && apiKey.indexOf('@') > 0) {
			return apiKey.substring(0, apiKey.lastIndexOf('@'));
		}
		// This instance's org is preferred over the request's org for the fallback.
		return defaultOU(org != null ? org : CloudUtil.getOrg(request));
	}

	/**
	 * Reads an incident folder back into its coordinates.
	 *
	 * @param dir the incident folder (or, with isFilePath, a file in it)
	 * @return the coordinates, or null when dir is not an incident folder.
	 */
	public WhereWhenWho generateWWW(String dir, boolean isFilePath) {
		if (!StringUtil.isValid(dir)) {
			return null;
		}
		if (isFilePath) {
			// For a file path, the parent folder is parsed instead.
			dir = getParentDir(dir);
		}
		return parseWWW(dir, separator());
	}

	private static WhereWhenWho parseWWW(String dir, String sep) {
		List<String> segments = new ArrayList<>();
		for (String segment : dir.split(Pattern.quote(sep))) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		int n = segments.size();
		// The last seven non-empty segments are ou, yy, mm, dd, de, app and ts, and any root
		// segments before them are ignored. Fewer than seven segments means the path is not an
		// incident.
		if (n < 7) {
			return null;
		}
		WhereWhenWho www = new WhereWhenWho(segments.get(n - 7), segments.get(n - 6), segments.get(n - 5),
				segments.get(n - 4), segments.get(n - 3), segments.get(n - 2), segments.get(n - 1));
		// Only year, month and day are checked as digits; de, app and ts are taken as they stand.
		if (!www.yy.matches("\\d{4}") || !www.mm.matches("\\d{1,2}") || !www.dd.matches("\\d{1,2}")) {
			return null;
		}
		return www;
	}

	/**
	 * @return the report parameters of the incident: ou, de, app and ts, URL-encoded.
	 */
	public static String toReportParameters(WhereWhenWho www) {
		return new StringBuilder().append(OU).append('=').append(encode(www.ou))
				.append('&').append(DE).append('=').append(encode(www.de))
				.append('&').append(APP).append('=').append(encode(www.app))
				.append('&').append(TS).append('=').append(encode(www.timestamp())).toString();
	}

	private static String encode(String value) {
		// String.valueOf turns a null coordinate into the text "null" before encoding.
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	/**
	 * Reduces a folder name to letters, digits, '.', '_' and '-'; "." and ".." become "_".
	 */
	public static String clean(String name) {
		if (name == null) {
			// A null name becomes the folder "null" rather than an error.
			return "null";
		}
		// Every other character becomes '_', so "my app/x" becomes "my_app_x" and a name can never
		// add path levels.
		String cleaned = name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
		// Empty names and names made only of dots, such as "..", become "_" so that they never
		// point at a parent folder or the same folder.
		if (cleaned.isEmpty() || cleaned.matches("\\.+")) {
			return "_";
		}
		return cleaned;
	}

	private static String pad(String number) {
		// Only a one-character number gets a leading zero: "3" becomes "03".
		return number.length() < 2 ? "0" + number : number;
	}

	/**
	 * @return dir and name joined by one separator.
	 */
	public String buildFilePath(String dir, String fileName) {
		// A folder that already ends with the separator is not given a second one.
		return dir.endsWith(separator()) ? dir + fileName : dir + separator() + fileName;
	}

	/**
	 * @return the folder part of path, ending with the separator; null for a null path.
	 */
	public String getParentDir(String path) {
		if (path == null) {
			return null;
		}
		String sep = separator();
		// With "/", a/b/c/ trims to a/b/c, the last separator is at index 3, and a/b/ is returned.
		// A path without a separator gives an empty string.
		String trimmed = path.endsWith(sep) ? path.substring(0, path.length() - sep.length()) : path;
		int index = trimmed.lastIndexOf(sep);
		return index < 0 ? "" : trimmed.substring(0, index + sep.length());
	}

	/**
	 * @return the file's lines; null when it is missing or cannot be read.
	 */
	public List<String> read(String storagePath) {
		return storageHandler.read(storagePath);
	}

	/**
	 * Writes the lines to the file, replacing it.
	 */
	public void create(String storagePath, List<String> content) {
		storageHandler.create(storagePath, content);
	}

	/**
	 * Appends the lines to the file, creating it when missing.
	 */
	public void createOrAppend(String storagePath, List<String> content) {
		storageHandler.createOrAppend(storagePath, content);
	}

	/**
	 * Deletes the file, or the folder with all it holds.
	 */
	public void delete(String storagePath) {
		storageHandler.delete(storagePath);
	}

	public boolean doesFileExist(String filePath) {
		return storageHandler.doesFileExist(filePath);
	}

	/**
	 * @return the files of dir whose names contain token; empty when there are none.
	 */
	public List<String> filterFiles(String dir, String token) {
		List<String> files = storageHandler.filterFiles(dir, token);
		// A null from the handler is turned into an empty list, so callers can loop without a
		// check.
		return files == null ? new ArrayList<>() : files;
	}

	/**
	 * @return the files of dir whose names end with token; empty when there are none.
	 */
	public List<String> filterFilesByPrefix(String dir, String token) {
		List<String> files = storageHandler.filterFilesByPrefix(dir, token);
		return files == null ? new ArrayList<>() : files;
	}

	/**
	 * @param ouDir &lt;root&gt;/&lt;ou&gt;
	 * @param startDate first day, yyyy-MM-dd
	 * @param endDate last day, yyyy-MM-dd
	 * @return the month folders of the days, those that exist.
	 */
	public List<String> filterFiles(String ouDir, String startDate, String endDate) {
		List<String> monthDirs = new ArrayList<>();
		LocalDate end = LocalDate.parse(endDate);
		// The loop starts at the first day of the start month. A range from the 15th of one month
		// to the 2nd of the month after next therefore checks three month folders.
		for (LocalDate month = LocalDate.parse(startDate).withDayOfMonth(1); !month.isAfter(end); month = month.plusMonths(1)) {
			// Months are padded to two digits to match the folder names.
			String dir = ouDir + separator() + month.getYear() + separator() + pad(String.valueOf(month.getMonthValue()));
			if (storageHandler.doesFolderExist(dir)) {
				monthDirs.add(dir);
			}
		}
		return monthDirs;
	}

	/**
	 * @param ouDir &lt;root&gt;/&lt;ou&gt;
	 * @param startDate first day, yyyy-MM-dd
	 * @param endDate last day, yyyy-MM-dd
	 * @return the day folders of the days, whether they exist or not.
	 */
	public List<String> getFilePaths(String ouDir, String startDate, String endDate) {
		List<String> dayDirs = new ArrayList<>();
		LocalDate end = LocalDate.parse(endDate);
		// Both ends are inclusive, and a start after the end gives an empty list.
		for (LocalDate day = LocalDate.parse(startDate); !day.isAfter(end); day = day.plusDays(1)) {
			dayDirs.add(ouDir + separator() + day.getYear() + separator() + pad(String.valueOf(day.getMonthValue()))
					+ separator() + pad(String.valueOf(day.getDayOfMonth())));
		}
		return dayDirs;
	}

	/**
	 * Reads an M3 metrics file: "Date:&lt;day&gt;" lines, each followed by "HH-mm-ss=value" lines.
	 *
	 * @return day to its records, each as "&lt;day&gt;T&lt;HH-mm-ss&gt;=&lt;value&gt;", in file order; empty when
	 *         the file is missing.
	 */
	public Map<String, List<String>> readM3Metrics(String filePath) {
		Map<String, List<String>> metrics = new LinkedHashMap<>();
		List<String> lines = read(filePath);
		// A file that read returns as null gives an empty map.
		if (lines == null) {
			return metrics;
		}
		String day = null;
		for (String line : lines) {
			if (line == null || line.isBlank()) {
				continue;
			}
			// A Date: line opens a day, and a repeated day continues its earlier list. Lines
			// before the first Date: line are dropped.
			if (line.startsWith(DATE)) {
				day = line.substring(DATE.length()).trim();
				metrics.computeIfAbsent(day, key -> new ArrayList<>());
			} else if (day != null) {
				metrics.get(day).add(day + "T" + line.trim());
			}
		}
		return metrics;
	}

	/**
	 * @return the incident's notes (notes.txt), or null when it has none.
	 */
	public Notes readNotes(String dir) {
		String filePath = buildFilePath(dir, YCrashDataType.NOTES.fileName());
		// The existence check comes first, so a missing file yields null notes without a read.
		List<String> lines = doesFileExist(filePath) ? read(filePath) : null;
		return lines == null ? null : NotesParser.parse(lines);
	}

	/**
	 * @return what the agent reported about the process (metadata.txt), or null when missing.
	 */
	public MetaData readMetaData(String dir) {
		String filePath = buildFilePath(dir, YCrashDataType.META_DATA.fileName());
		// This follows the same pattern as readNotes: the result is null when metadata.txt is
		// missing, and otherwise it holds the parsed lines.
		List<String> lines = doesFileExist(filePath) ? read(filePath) : null;
		return lines == null ? null : MetaDataParser.parse(lines);
	}

	/**
	 * @return the incident of the folder: its coordinates, storage path, notes and overview URL
	 *         (relative, "yc-report.jsp?ou=..&amp;de=..&amp;app=..&amp;ts=..").
	 */
	public Incident transformToIncident(String dir) {
		WhereWhenWho www = generateWWW(dir, false);
		// An Incident is created even when dir does not parse; it then has null coordinates and no
		// report URL.
		Incident incident = new Incident(www);
		incident.setStoragePath(dir);
		incident.setNotes(readNotes(dir));
		if (www != null) {
			incident.setIncidentURL("yc-report.jsp?" + toReportParameters(www));
		}
		return incident;
	}
}
