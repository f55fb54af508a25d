/*
 * Two scope values, APP and DEVICE, with no attached data.
 */
package com.renvalor.fastthread.entity;

public enum ProblemScope {
	APP, DEVICE
}
