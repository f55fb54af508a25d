/*
 * Three severities, SEVERE first; Gson writes each by its constant name.
 */
package com.renvalor.framework.api.pojo;

/**
 * How serious a reported Problem is.
 */
public enum ProblemLevel {
	SEVERE,
	WARNING,
	INFO
}
