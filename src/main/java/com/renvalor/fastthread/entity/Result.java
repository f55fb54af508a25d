/*
 * Three grades for a detected problem, as stored in Problem.
 */
package com.renvalor.fastthread.entity;

public enum Result {
	SERIOUS, WARNING, GOOD
}
