/*
 * A boolean flag that also records whether the value was detected or assumed. Two constants carry
 * true and two carry false.
 */
package com.renvalor.common.entity;

public enum IBoolean {
	
	DETECTED_TRUE(Boolean.TRUE),
	DETECTED_FALSE(Boolean.FALSE),
	ASSUMED_TRUE(Boolean.TRUE),
	ASSUMED_FALSE(Boolean.FALSE);
	
	private boolean value; 
	
	private IBoolean(boolean value)
	{
		this.value = value;	
	}
	
	public boolean value()
	{
		return value;
	}
	
	public void setValue(boolean value)
	{
		this.value = value;
	}
	
	/**
	 * Compares names, so only the two ASSUMED constants give true.
	 */
	public boolean isAssumed() {
		if (this.toString().equals(ASSUMED_TRUE.toString()) || this.toString().equals(ASSUMED_FALSE.toString())) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

}
