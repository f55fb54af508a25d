/*
 * Holds a user's call count for the current period, with getters and setters from Lombok.
 */
package com.renvalor.common.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One current_api_usage row: the API calls a user made in the current period.
 */
@Getter
@Setter
public class CurrentAPIAccessData {

	private int userId;
	private int currentCount;
}
