/*
 * Lists the heap problem categories the report can show. Each constant carries a short code, a
 * display label, a recommendation page name and an anchor on the report page. fromText turns a
 * code back into its constant.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.util.StringUtil;

public enum ProblemType {

	DUPLICATE_STRINGS				("ds", "Duplicate Strings", "duplicate-strings.jsp", "/heap-report2_0.jsp#dupStrings"),
	DUPLICATE_OBJECTS				("do", "Duplicate Objects", "duplicate-objects.jsp", "/heap-report2_0.jsp#dupObj"),
	DUPLICATE_PRIMITIVE_ARRAYS		("dpa", "Duplicate Primitive Arrays", "duplicate-primitive-arrays.jsp", "/heap-report2_0.jsp#dupPrimitive"),
	INEFFICIENT_COLLECTIONS			("ic","Inefficient Collections", "inefficient-collections.jsp", "/heap-report2_0.jsp#inCollect"),
	INEFFICIENT_OBJ_ARRAYS			("ioa", "Inefficient Object Arrays", "inefficient-object-arrays.jsp", "/heap-report2_0.jsp#inObj"),
	INEFFICIENT_PRIMITIVE_ARRAYS	("ipa", "Inefficient Primitive Arrays", "inefficient-primitive-arrays.jsp", "/heap-report2_0.jsp#inPrimitive"),
	OBJECT_HEADERS					("oh", "Object Headers", "object-headers.jsp", "/heap-report2_0.jsp#objHead"),
	WAITING_FINALIZATION			("wf", "Objects waiting finalization", "objects-waiting-finalization.jsp", "/heap-report2_0.jsp#objFinal"),
	BOXED_NUMBERS					("bn", "Boxed Numbers", "boxed-numbers.jsp", "/heap-report2_0.jsp#boxNum")
	;
	
	private String code;
	private String displayText;
	private String recommendationLocation;
	private String internalHyperlink;
	
	private ProblemType(final String code, final String displayText, final String recommendationLocation, final String internalHyperlink) {
		this.code						= code;
		this.displayText				= displayText;
		this.recommendationLocation		= recommendationLocation;
		this.internalHyperlink			= internalHyperlink;
	}
	
	/**
	 * Matches only against the short code, using case-sensitive equals, not against the label or
	 * the enum name.
	 */
	public static ProblemType fromText(final String type) {
		// Returns null when StringUtil.isValid rejects the input, so callers must check for null.
		if (!StringUtil.isValid(type)) {
			return null;
		}
		
        // Linear scan over every constant: "ds" gives DUPLICATE_STRINGS, while "DS" or "Duplicate
        // Strings" falls through to null.
        for (final ProblemType problemType: ProblemType.values()) {
            if (type.equals(problemType.code)) {
                return problemType;
            }
        }

        // An input that matches no code returns null rather than throwing.
        return null;
    }

	public String getDisplayText() {
		return this.displayText;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getRecommendationLocation() {
		return this.recommendationLocation;
	}
	
	public String getInternalHyperlink() {
		return this.internalHyperlink;
	}
}
