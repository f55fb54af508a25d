/*
 * Wraps the incidents a search found, holding the given list by reference.
 */
package com.renvalor.ycrash.entity.search;

import com.renvalor.ycrash.entity.Incident;

import java.util.ArrayList;
import java.util.List;

/**
 * The incidents a dashboard search found, newest first (one page of them when paged).
 */
public class IncidentsSearchResult {

	private final List<Incident> incidents;

	public IncidentsSearchResult(List<Incident> incidents) {
		// A null list is replaced by an empty one, so callers can iterate without checking for
		// null.
		this.incidents = (incidents != null) ? incidents : new ArrayList<>();
	}

	/**
	 * @return the incidents; empty, never null, when none matched.
	 */
	public List<Incident> getIncidents() {
		return incidents;
	}
}
