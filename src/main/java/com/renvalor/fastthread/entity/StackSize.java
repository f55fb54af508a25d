/*
 * Buckets stack depth into four ranges, each carrying the label that toString returns. fromString
 * maps a label back to its constant.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.util.StringUtil;

public enum StackSize {
	LESS_THAN_TEN("< 10 lines"),
	BETWEEN_TEN_HUNDRED("between 10 - 100 lines"),
	BETWEEN_HUNDRED_FOUR_HUNDRED("between 100 - 400 lines"),
	MORE_THAN_FOUR_HUNDRED("> 400 lines");
	
	public static final int TEN = 10;
	public static final int HUNDRED = 100;
	public static final int TWO_HUNDRED = 200;
	public static final int FOUR_HUNDRED = 400;
	
	private String displayText;

	StackSize(String displayText) {
		this.displayText = displayText;
	}
	
	@Override
	public String toString() {
		return displayText;
	}

    /**
     * Matching is exact and case-sensitive against the labels, so "> 400 lines" gives
     * MORE_THAN_FOUR_HUNDRED. Text that StringUtil.isValid rejects, or any other string, gives
     * null.
     */
    public static StackSize fromString(String text) {
        if(StringUtil.isValid(text) == false) return null;
        
        if (LESS_THAN_TEN.toString().equals(text)) {return LESS_THAN_TEN;}
        if (BETWEEN_TEN_HUNDRED.toString().equals(text)) {return BETWEEN_TEN_HUNDRED;}
        if (BETWEEN_HUNDRED_FOUR_HUNDRED.toString().equals(text)) {return BETWEEN_HUNDRED_FOUR_HUNDRED;}
        if (MORE_THAN_FOUR_HUNDRED.toString().equals(text)) {return MORE_THAN_FOUR_HUNDRED;}
        
        return null;
    }
}
