/*
 * Three outcomes for a result: no data, success or fault.
 */
package com.renvalor.ycrash.entity;

public enum ResultType {
	NO_DATA,
	SUCCESS,
	FAULT
}
