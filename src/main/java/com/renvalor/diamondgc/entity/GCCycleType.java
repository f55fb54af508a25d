/*
 * Classifies a GC log line as a new or old generation cycle by looking for space-padded phrases in
 * the lowercased line.
 */
package com.renvalor.diamondgc.entity;

public enum GCCycleType {

    NEW(" nto ", " new "), OLD(" old ");

    private String[] matchingTexts;

    GCCycleType(String... matchingTexts) {
	this.matchingTexts = matchingTexts;
    }

    public String[] getMatchingTexts() {
	return matchingTexts;
    }

    /**
     * NEW is tried before OLD, so a line with both phrases yields NEW; no match yields null.
     */
    public static GCCycleType findType(String line) {
	try {
	    for (GCCycleType cycleType : GCCycleType.values()) {
		for (String matchingText : cycleType.matchingTexts) {
		    if (line.toLowerCase().contains(matchingText))
			return cycleType;
		}
	    }
	} catch (Exception ex) {
	    // Any failure (e.g. a null line) means no cycle type
	}

	return null;
    }
}
