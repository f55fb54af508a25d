/*
 * Two workflow kinds, M3 and RCA, with no further data.
 */
package com.renvalor.ycrash.entity;

public enum Workflow {
	M3, RCA;
}
