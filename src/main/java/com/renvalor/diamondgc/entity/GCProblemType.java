/*
 * Lists the GC problems an analysis can report, each with a sentence for display, and converts a
 * list of them to and from the comma-joined text stored in the database. toText writes enum names,
 * and parseText matches those names exactly after trimming, so renaming a constant makes rows
 * written under the old name lose that problem.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The problems a GC analysis reports. The gc_report table keeps them in its problems column as
 * their names joined by commas (see toText and parseText).
 */
public enum GCProblemType {
	MEMORY_LEAK("Memory leak: recent garbage collections reclaim little heap."),
	LONG_PAUSE("Long GC pauses: some pauses reached the pause time limit."),
	CONS_FULL_GC("Consecutive Full GCs: Full GCs ran back to back with no young GC between them."),
	FREQUENT_FULL_GC("Frequent Full GCs: more than one Full GC per hour."),
	POOR_THROUGHPUT("Poor throughput: too much of the time is spent in GC.");

	private final String description;

	GCProblemType(String description) {
		this.description = description;
	}

	/**
	 * @return the problem in one sentence, as the report and the API answer show it.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Shared by toText and parseText, so both sides always split and join on the same character.
	 */
	private static final String DELIMITER = ",";

	/**
	 * @return the names joined by commas; null for a null or empty list.
	 */
	public static String toText(List<GCProblemType> problems) {
		if (problems == null || problems.isEmpty()) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (GCProblemType problem : problems) {
			// A comma goes before every name but the first, so two problems give
			// "MEMORY_LEAK,LONG_PAUSE" with no trailing comma.
			if (builder.length() > 0) {
				builder.append(DELIMITER);
			}
			builder.append(problem.name());
		}
		return builder.toString();
	}

	/**
	 * Reads the problems column back. Null or blank text gives an empty list; unknown names are
	 * skipped.
	 */
	public static List<GCProblemType> parseText(String text) {
		List<GCProblemType> problems = new ArrayList<GCProblemType>();
		if (text == null) {
			return problems;
		}
		// Each part is compared with every constant, so " LONG_PAUSE" still matches after trim;
		// duplicate names in the text give duplicate entries, and an empty string yields an empty
		// list.
		for (String name : text.split(DELIMITER)) {
			for (GCProblemType problem : values()) {
				if (problem.name().equals(name.trim())) {
					problems.add(problem);
				}
			}
		}
		return problems;
	}
}
