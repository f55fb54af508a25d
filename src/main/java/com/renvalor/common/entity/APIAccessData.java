/*
 * Carries one api_access row between APIAccessDAO and its callers, with getters and setters
 * generated by Lombok.
 */
package com.renvalor.common.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One api_access row: a user's API key and its quota of maxCount calls per timePeriod days.
 */
@Getter
@Setter
public class APIAccessData {

	private int userId;
	private String apiKey;
	private int maxCount;
	private int timePeriod;
	private String ipAddress;
}
