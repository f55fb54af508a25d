/*
 * Groups time-filter choices: a list of TimeFilterInput options and one separate TimeFilterInput.
 * Options are appended through addBeforeEndTimeOption, which creates the list on first use. equals
 * and hashCode cover both fields, so two instances holding equal options compare equal.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

public class TimeFilterUIOptions {
	
	private List<TimeFilterInput> beforeEndTimeOptions;
	private TimeFilterInput startEndTimeOption;
	
	/**
	 * Returns the live list, not a copy, so additions made through the result change this object.
	 */
	public List<TimeFilterInput> addBeforeEndTimeOption( TimeFilterInput tfInput) {
		if( beforeEndTimeOptions == null ) 
			beforeEndTimeOptions = new ArrayList<TimeFilterInput>();
		beforeEndTimeOptions.add( tfInput );
		return beforeEndTimeOptions;
	}

	public List<TimeFilterInput> getBeforeEndTimeOptions() {
		return beforeEndTimeOptions;
	}

	public void setBeforeEndTimeOptions(List<TimeFilterInput> beforeEndTimeOptions) {
		this.beforeEndTimeOptions = beforeEndTimeOptions;
	}

	public TimeFilterInput getStartEndTimeOption() {
		return startEndTimeOption;
	}

	public void setStartEndTimeOption(TimeFilterInput startEndTimeOption) {
		this.startEndTimeOption = startEndTimeOption;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((beforeEndTimeOptions == null) ? 0 : beforeEndTimeOptions
						.hashCode());
		result = prime
				* result
				+ ((startEndTimeOption == null) ? 0 : startEndTimeOption
						.hashCode());
		return result;
	}

	/**
	 * List equality is order-sensitive, and a list never created (null) differs from an empty one.
	 * An instance given setBeforeEndTimeOptions(new ArrayList) is not equal to a fresh instance.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeFilterUIOptions other = (TimeFilterUIOptions) obj;
		if (beforeEndTimeOptions == null) {
			if (other.beforeEndTimeOptions != null)
				return false;
		} else if (!beforeEndTimeOptions.equals(other.beforeEndTimeOptions))
			return false;
		if (startEndTimeOption == null) {
			if (other.startEndTimeOption != null)
				return false;
		} else if (!startEndTimeOption.equals(other.startEndTimeOption))
			return false;
		return true;
	}
}
