/*
 * Filters file names by a case-sensitive substring match and ignores the folder argument.
 */
package com.renvalor.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that contain a token.
 */
public class SimpleFileNameFilter implements FilenameFilter {

	private final String token;

	/**
	 * @param token the text a name must contain; null accepts every name.
	 */
	public SimpleFileNameFilter(String token) {
		this.token = token;
	}

	@Override
	public boolean accept(File dir, String name) {
		// A null name is rejected unless the token is also null.
		return token == null || (name != null && name.contains(token));
	}
}
