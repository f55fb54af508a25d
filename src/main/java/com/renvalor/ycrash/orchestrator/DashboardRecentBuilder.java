/*
 * Collects the incidents of the org's default OU captured between a start and an end time, then
 * pages them. process turns the range into the month folders that exist and reuses
 * DashboardCalendarBuilder.readIncidents for each one. It keeps the incidents whose folder
 * coordinates parse to a capture time inside the range, sorts them and cuts out the requested
 * page. totalCount carries the count before paging.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.entity.Org;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.storage.StoreMan;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The recent incidents of the org's default OU in a time range, for the dashboard's recent list,
 * the search API and the export.
 */
public class DashboardRecentBuilder {

	private final static Logger s_logger = LogManager.getLogger(DashboardRecentBuilder.class);

	/** The range, back from the end, when no start is given. */
	public static final int DEFAULT_DAYS = 30;

	/**
	 * @param search keywords an incident's folder, metadata or tags must contain; blank for all
	 * @param start first capture time, yyyy-MM-ddTHH:mm:ss; blank for DEFAULT_DAYS before end
	 * @param end last capture time, yyyy-MM-ddTHH:mm:ss; blank for now
	 * @param pageNo page to return, from 1; with limit 0 every incident is returned
	 * @param totalCount set to the number of incidents found, over all pages
	 * @return the incidents captured in the range, newest first; empty when none or on failure.
	 */
	public static IncidentsSearchResult process(StoreMan storeMan, Org org, String search, String start, String end,
			int pageNo, int limit, AtomicInteger totalCount) {
		List<Incident> incidents = new ArrayList<>();
		try {
			LocalDateTime endTime = StringUtil.isValid(end) ? LocalDateTime.parse(end.trim()) : LocalDateTime.now();
			LocalDateTime startTime = StringUtil.isValid(start) ? LocalDateTime.parse(start.trim()) : endTime.minusDays(DEFAULT_DAYS);
			String ouDir = storeMan.rootDir() + storeMan.separator() + storeMan.defaultOU(org);
			// Whole months are read, since folders exist per month; the exact start and end are
			// enforced for each incident below.
			for (String monthDir : storeMan.filterFiles(ouDir, startTime.toLocalDate().toString(), endTime.toLocalDate().toString())) {
				for (Incident incident : DashboardCalendarBuilder.readIncidents(storeMan, monthDir, search)) {
					LocalDateTime time = captureTime(incident.getwww());
					// Both bounds are inclusive, and an incident whose capture time cannot be
					// parsed is dropped.
					if (time != null && !time.isBefore(startTime) && !time.isAfter(endTime)) {
						incidents.add(incident);
					}
				}
			}
			Collections.sort(incidents);
		} catch (Exception e) {
			s_logger.error("Failed to find the recent incidents: " + ExceptionUtil.getDetails(e));
		}
		// This is set after the catch, so on failure it counts whatever was collected before the
		// error.
		totalCount.set(incidents.size());
		if (limit > 0) {
			// Page 3 with limit 10 over 25 incidents gives from 20 and 5 items. A page of 0 or
			// below acts as page 1. A page past the end gives from equal to the size and an empty
			// list.
			int from = Math.min(Math.max(pageNo - 1, 0) * limit, incidents.size());
			incidents = new ArrayList<>(incidents.subList(from, Math.min(from + limit, incidents.size())));
		}
		return new IncidentsSearchResult(incidents);
	}

	private static LocalDateTime captureTime(WhereWhenWho www) {
		try {
			// The ts folder is HH-mm-ss, so its dashes become colons: dd 07 with ts 13-05-09 ends
			// in 07T13:05:09. A one-digit month or day, or a ts of any other shape, fails to parse
			// and yields null.
			return LocalDateTime.parse(www.yy + "-" + www.mm + "-" + www.dd + "T" + www.ts.replace('-', ':'));
		} catch (Exception e) {
			s_logger.debug("Not a capture time: " + www);
			return null;
		}
	}
}
