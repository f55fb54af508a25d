/*
 * Produces API keys as random UUID strings of 36 characters, hyphens included, one per call.
 */
package com.renvalor.framework.acl;

import java.util.UUID;

/**
 * Makes API keys.
 */
public class KeyGenerator {

	/**
	 * @return a new random key (a type 4 UUID, from a cryptographically strong generator)
	 */
	public static String generateKey() {
		return UUID.randomUUID().toString();
	}
}
