/*
 * Lombok generates the getters and setters of both fields.
 */
package com.renvalor.license.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One trial row: the user trying a product.
 */
@Getter
@Setter
public class TrialData {

	private int userId;
	private String product;
}
