/*
 * Callers first build a description with buildProblemCountDescription and then record it with
 * addProblemCount, which numbers it and returns inline HTML. The items list is the single
 * numbering source. The two effect maps and getDeviceProblemCountMap regroup the same description
 * objects, so a description appears in items and in at most one of the two maps. An instance
 * gathers state across calls for one report.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.framework.entity.Severity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the problems a report finds (its RCA items), in the order they are added. Each added
 * problem gets an item number (1, 2, ...) in its counter, by which report rows refer to it.
 * Problems are kept per effect: DANGER ones in the problem map, WARNING ones in the warning map.
 */
public class ProblemPrinter {

	public static final String DANGER_START = "<span class=\"problem-danger\"><i class=\"fa fa-exclamation-circle\"></i> ";
	public static final String WARNING_START = "<span class=\"problem-warning\"><i class=\"fa fa-exclamation-triangle\"></i> ";
	public static final String SPAN_END = "</span>";

	/**
	 * Index i holds item number i+1, which getProblemCountDescription relies on: the third added
	 * problem has counter 3 and sits at index 2.
	 */
	private final List<ProblemCountDescription> items = new ArrayList<>();
	/**
	 * LinkedHashMap keeps the effects in the order their first problem was added.
	 */
	private final Map<Pattern.Effect, List<ProblemCountDescription>> problemCountMap = new LinkedHashMap<>();
	private final Map<Pattern.Effect, List<ProblemCountDescription>> warningCountMap = new LinkedHashMap<>();

	/**
	 * @param showPremium whether premium features are shown; every problem's wording is shown in
	 *                    every edition, so the flag changes nothing here.
	 */
	public ProblemPrinter(Boolean showPremium) {
	}

	/**
	 * Builds a problem description; it is not recorded until addProblemCount is called.
	 */
	public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String inlineDescription,
			String headerDescription, String detailedDescription, String apiDescription, String ycHeaderDescription) {
		// The counter starts at 0, meaning not yet numbered; addProblemCount replaces it.
		ProblemCountDescription description = new ProblemCountDescription(severity, pattern, 0, inlineDescription,
				headerDescription, detailedDescription, apiDescription);
		description.setYCHeaderDescription(ycHeaderDescription);
		return description;
	}

	/**
	 * Records the problem, sets its item number as its counter and returns the inline HTML that
	 * flags it where it was found ("" for a null problem).
	 */
	public String addProblemCount(ProblemCountDescription description) {
		if (description == null) {
			return "";
		}
		items.add(description);
		// Every recorded problem takes a number whatever its severity, so problems that reach
		// neither map still use up numbers.
		description.setCounter(items.size());
		// A problem without a pattern or an effect is filed under Effect.NONE instead of failing.
		Pattern.Effect effect = description.getPattern() == null || description.getPattern().getEffect() == null
				? Pattern.Effect.NONE : description.getPattern().getEffect();
		if (description.getSeverity() == Severity.DANGER) {
			problemCountMap.computeIfAbsent(effect, e -> new ArrayList<>()).add(description);
			return DANGER_START + description.getDescription() + SPAN_END;
		}
		if (description.getSeverity() == Severity.WARNING) {
			warningCountMap.computeIfAbsent(effect, e -> new ArrayList<>()).add(description);
			return WARNING_START + description.getDescription() + SPAN_END;
		}
		// Other severities are numbered but go into neither map and get no styled span.
		return description.getDescription() == null ? "" : description.getDescription();
	}

	/**
	 * @return the recorded problem with this item number, or null when there is none.
	 */
	public ProblemCountDescription getProblemCountDescription(int itemNumber) {
		if (itemNumber < 1 || itemNumber > items.size()) {
			return null;
		}
		return items.get(itemNumber - 1);
	}

	/**
	 * DANGER problems per effect.
	 */
	public Map<Pattern.Effect, List<ProblemCountDescription>> getProblemCountMap() {
		return problemCountMap;
	}

	/**
	 * WARNING problems per effect.
	 */
	public Map<Pattern.Effect, List<ProblemCountDescription>> getWarningCountMap() {
		return warningCountMap;
	}

	/**
	 * The DANGER and WARNING problems found on the device (the ycrash patterns: CPU, memory, disk,
	 * logs ...), per effect, in the order they were added.
	 */
	public Map<Pattern.Effect, List<ProblemCountDescription>> getDeviceProblemCountMap() {
		List<Pattern> devicePatterns = Pattern.getAllPatterns(Pattern.Type.YCRASH);
		Map<Pattern.Effect, List<ProblemCountDescription>> deviceProblems = new LinkedHashMap<>();
		for (ProblemCountDescription item : items) {
			// Membership is decided by contains on the YCRASH pattern list, so pattern equality
			// counts, and any severity other than NONE is kept. The map is rebuilt on every call
			// rather than stored.
			if (devicePatterns.contains(item.getPattern()) && item.getSeverity() != Severity.NONE) {
				deviceProblems.computeIfAbsent(item.getPattern().getEffect(), e -> new ArrayList<>()).add(item);
			}
		}
		return deviceProblems;
	}
}
