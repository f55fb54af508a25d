/*
 * Base for collector-specific event details. A subclass supplies its phases through getAllPhases,
 * and the methods here aggregate or filter the per-phase GCTime values. Totals and per-phase lists
 * skip null phases. The filters apply TimeAnalyzer checks and turn each matching phase into a
 * GCEvent through GCPhaseDetail.mapGCEvent. Errors are logged rather than thrown.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.analyzer.TimeAnalyzer;
import com.renvalor.diamondgc.parser.CMSParserHelper;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class GCEventDetail {
	private static final Logger s_logger = LogManager.getLogger(CMSParserHelper.class);

	public abstract List<GCPhaseDetail> getAllPhases();

	/**
	 * Sums system time across phases, counting a phase without gcTime as 0; for example, phases
	 * with 0.02, 0.03 and no time give 0.05. Returns -1 when there are no phases, and the partial
	 * sum if an exception interrupts the loop.
	 */
	public float totalSysTime() {
		float totalSysTime = 0;
		
		try {
			List<GCPhaseDetail> phases = getAllPhases();

			if(phases == null || phases.size() == 0) {
				return -1;
			}

			for (GCPhaseDetail phase : phases) {
				if(phase == null)
					continue;
				totalSysTime += (phase.getGcTime() != null ? phase.getGcTime().getSysTime() : 0);
			}
		}catch (Exception e) {
			s_logger.error("Failed to compute totalSysTime()" + ExceptionUtil.getDetails(e));
		}
		
		return totalSysTime;
	}

	/**
	 * Same as totalSysTime, but sums user time.
	 */
	public float totalUsrTime() {
		float totalUsrTime = 0;
		
		try {
			List<GCPhaseDetail> phases = getAllPhases();

			if(phases == null || phases.size() == 0) {
				return -1;
			}

			for (GCPhaseDetail phase : phases) {
				if(phase == null)
					continue;
				totalUsrTime += (phase.getGcTime() != null ? phase.getGcTime().getUserTime() : 0);
			}
		}catch (Exception e) {
			s_logger.error("Failed to compute totalUsrTime()" + ExceptionUtil.getDetails(e));
		}
		
		return totalUsrTime;
	}

	/**
	 * Holds one entry per phase that has a gcTime, in phase order. Phases without time are
	 * skipped, so positions need not match getAllPhases. Returns null when there are no phases,
	 * and a partly filled list if an exception occurs.
	 */
	public List<Float> sysTimeAllPhases() {
		List<Float> result = null;
		try {
			List<GCPhaseDetail> phases = getAllPhases();

			if(phases == null || phases.size() == 0) {
				return null;
			}

			result = new ArrayList<Float>(phases.size());

			for (GCPhaseDetail phase : phases) {
				if(phase == null || phase.getGcTime() == null)
					continue;

				result.add(phase.getGcTime().getSysTime());
			}
		}catch (Exception e) {
			s_logger.error("Failed to compute sysTimeAllPhases()" + ExceptionUtil.getDetails(e));
		}

		return result;
	}

	public List<Float> usrTimeAllPhases() {
		List<Float> result = null;
		try {
			List<GCPhaseDetail> phases = getAllPhases();

			if(phases == null || phases.size() == 0) {
				return null;
			}

			result = new ArrayList<Float>(phases.size());

			for (GCPhaseDetail phase : phases) {
				if(phase == null || phase.getGcTime() == null)
					continue;

				result.add(phase.getGcTime().getUserTime());
			}
		}catch (Exception e) {
			s_logger.error("Failed to compute usrTimeAllPhases()" + ExceptionUtil.getDetails(e));
		}

		return result;
	}

	/**
	 * Returns null when there are no phases or an exception occurs, and an empty list when phases
	 * exist but none match. Each match is turned into a GCEvent through GCPhaseDetail.mapGCEvent.
	 */
	public List<GCEvent> realTimeHigherThanUserAndSystem() {
		try {
			List<GCPhaseDetail> phases = getAllPhases();

			if(phases == null || phases.size() == 0) {
				return null;
			}

			List<GCEvent> matchingEvents = new ArrayList<GCEvent>();

			for (GCPhaseDetail phase : phases) {
				if(phase == null)
					continue;

				if(TimeAnalyzer.isRealTimeHigherThanUserAndSystem(phase.getGcTime())) {
					matchingEvents.add(GCPhaseDetail.mapGCEvent(phase));
				}
			}

			return matchingEvents;
		}catch (Exception e) {
			s_logger.error("Failed to compute realTimeHigherThanUserAndSystem()" + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	/**
	 * Same contract as realTimeHigherThanUserAndSystem, but filters with
	 * TimeAnalyzer.isSysTimeHigherThanUser.
	 */
	public List<GCEvent> sysTimeHigherThanUser() {
		try {
			List<GCPhaseDetail> phases = getAllPhases();

			if(phases == null || phases.size() == 0) {
				return null;
			}

			List<GCEvent> matchingEvents = new ArrayList<GCEvent>();

			for (GCPhaseDetail phase : phases) {
				if(phase == null)
					continue;

				if(TimeAnalyzer.isSysTimeHigherThanUser(phase.getGcTime())) {
					matchingEvents.add(GCPhaseDetail.mapGCEvent(phase));
				}
			}

			return matchingEvents;
		}catch (Exception e) {
			s_logger.error("Failed to compute sysTimeHigherThanUser()" + ExceptionUtil.getDetails(e));
		}

		return null;
	}
}
