/*
 * Two processing states, with a case-insensitive name lookup that returns null for null or unknown
 * text instead of throwing.
 */
package com.renvalor.common.entity;

public enum Status
{
	NEW,
	COMPLETED;
	
	public static Status lineantValueOf(String staus)
	{
		if(staus == null)
		{
			return null;
		}
		if(staus.equalsIgnoreCase(NEW.toString()))
		{
			return NEW;
		}
		if(staus.equalsIgnoreCase(COMPLETED.toString()))
		{
			return COMPLETED;
		}
		
		return null;
	}
	
}
