/*
 * Lists the incidents stored under one OU's month folder, optionally filtered by keywords, and
 * groups them for the dashboard. process builds the month folder path from the org's StoreMan and
 * hands it to readIncidents. readIncidents walks the folder's leaf directories, turns each one
 * that maps back to this month into an Incident with its metadata, and sorts them. process then
 * buckets them by month or by day. DashboardRecentBuilder also calls readIncidents directly, once
 * for each month in its range.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.entity.Org;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The incidents of one month of an OU, for the dashboard calendar and the incident count
 * (IncidentTracker counts the one entry of the "calendar" view).
 */
public class DashboardCalendarBuilder {

	private final static Logger s_logger = LogManager.getLogger(DashboardCalendarBuilder.class);

	/** The view of a whole month: one entry, keyed yyyy-MM. Other views key the incidents by day, yyyy-MM-dd. */
	public static final String CALENDAR = "calendar";

	/**
	 * @param search keywords an incident's folder, metadata or tags must contain; blank for all
	 * @return the month's incidents, newest first, keyed by month (view "calendar") or by day;
	 *         empty when the month has none or cannot be read.
	 */
	public static Map<String, List<Incident>> process(Org org, String ou, YearMonth ym, String search, String view) {
		Map<String, List<Incident>> result = new TreeMap<>();
		try {
			StoreMan storeMan = new StoreMan(org);
			String sep = storeMan.separator();
			String monthDir = storeMan.rootDir() + sep + StoreMan.clean(ou) + sep + ym.getYear() + sep + ym.getMonthAsString();
			for (Incident incident : readIncidents(storeMan, monthDir, search)) {
				WhereWhenWho www = incident.getwww();
				// All incidents of a month share yy and mm, so the calendar view yields a single
				// key. Any other view yields one list per day, and the TreeMap orders those keys
				// as strings.
				String key = CALENDAR.equals(view) ? www.yy + "-" + www.mm : www.yy + "-" + www.mm + "-" + www.dd;
				result.computeIfAbsent(key, k -> new ArrayList<>()).add(incident);
			}
		} catch (Exception e) {
			// Entries added before a failure stay in the returned map, so a partly read month can
			// still be returned.
			s_logger.error("Failed to build the calendar of " + ou + " " + ym + ": " + ExceptionUtil.getDetails(e));
		}
		return result;
	}

	/**
	 * @param monthDir &lt;root&gt;/&lt;ou&gt;/&lt;yyyy&gt;/&lt;mm&gt;, without a trailing separator
	 * @param search keywords an incident's folder, metadata or tags must contain; blank for all
	 * @return the incidents stored in the month folder (with their metadata and notes), newest
	 *         first; empty when the folder is missing.
	 */
	public static List<Incident> readIncidents(StoreMan storeMan, String monthDir, String search) {
		List<Incident> incidents = new ArrayList<>();
		if (!storeMan.getStorageHandler().doesFolderExist(monthDir)) {
			return incidents;
		}
		// The last two path segments are taken as the year and month folder names. Below, they are
		// compared with each incident's parsed coordinates.
		String[] monthTokens = monthDir.split(Pattern.quote(storeMan.separator()));
		String yy = monthTokens[monthTokens.length - 2];
		String mm = monthTokens[monthTokens.length - 1];
		List<String> dirs = new ArrayList<>();
		storeMan.getStorageHandler().getLeafDirectories(monthDir, dirs);
		for (String dir : dirs) {
			WhereWhenWho www = storeMan.generateWWW(dir, false);
			// a day folder that holds only its attendance registry is a leaf too
			if (www == null || !www.yy.equals(yy) || !www.mm.equals(mm)) {
				continue;
			}
			Incident incident = storeMan.transformToIncident(dir);
			incident.setMetaData(storeMan.readMetaData(dir));
			// Keyword matching runs only for a non-blank search, on the trimmed text. It runs
			// after the metadata is read so that Searchable sees it.
			if (StringUtil.isValid(search)
					&& !new Searchable(dir, incident.getMetaData(), incident.getNotes()).contains(search.trim())) {
				continue;
			}
			incidents.add(incident);
		}
		// The incidents are sorted by Incident's own ordering; the newest-first order stated above
		// depends on it.
		Collections.sort(incidents);
		return incidents;
	}
}
