/*
 * Carries one user_touch row with Lombok getters and setters, and touchType gives the kind of
 * contact.
 */
package com.renvalor.common.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One user_touch row: a trial, demo or quote contact with a user.
 */
@Getter
@Setter
public class UserTouch {

	private int userId;
	private String product;
	private TouchType touchType;
	private String comments;
	private String country;
}
