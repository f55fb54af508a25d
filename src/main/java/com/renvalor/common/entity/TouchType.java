/*
 * Three contact kinds, with a case-insensitive lookup by name.
 */
package com.renvalor.common.entity;

import com.renvalor.util.StringUtil;

public enum TouchType {
	
	TRIAL,
	DEMO,
	QUOTE;
	
	public static TouchType lineantValueOf(String touchType)
	{
		// Returns null for any input that StringUtil.isValid rejects, before any comparison is
		// made. Unmatched text also gives null.
		if(!StringUtil.isValid(touchType))
		{
			return null;
		}
		
		if(touchType.equalsIgnoreCase(TRIAL.toString()))
		{
			return TRIAL;
		}
		if(touchType.equalsIgnoreCase(DEMO.toString()))
		{
			return DEMO;
		}
		if(touchType.equalsIgnoreCase(QUOTE.toString()))
		{
			return QUOTE;
		}
		
		return null;
	}
}
