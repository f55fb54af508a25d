/*
 * Converts text to and from URL-safe base64 and hashes it with MD5, always over its UTF-8 bytes so
 * results match across platforms. The three methods share no state, and each passes null straight
 * through as null.
 */
package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Base64 and MD5 of UTF-8 text. Base64 uses the URL-safe alphabet ('-' and '_'), because the
 * values go into query strings and storage keys.
 */
public class CodecUtil {

	/**
	 * @return the URL-safe base64 of the UTF-8 bytes of the text, or null for null.
	 */
	public static String base64Encode(String text) {
		if (text == null) {
			return null;
		}
		// The encoder pads with '=', so "hi" gives "aGk="; base64Decode accepts that output
		// unchanged.
		return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes base64 in either alphabet, with or without padding; a space (a '+' turned into a
	 * space by the query string) is read as '+'.
	 * @return the decoded UTF-8 text, or null for null.
	 * @throws IllegalArgumentException when the text is not base64.
	 */
	public static String base64Decode(String text) {
		if (text == null) {
			return null;
		}
		// Mapping every standard-alphabet character onto its URL-safe one lets a single decoder
		// read both alphabets; a space becomes '-' because that is the URL-safe counterpart of the
		// '+' it replaced.
		String urlSafe = text.replace(' ', '-').trim().replace('+', '-').replace('/', '_');
		return new String(Base64.getUrlDecoder().decode(urlSafe), StandardCharsets.UTF_8);
	}

	/**
	 * @return the lower-case hex MD5 of the UTF-8 bytes of the text, or null for null.
	 */
	public static String md5Hex(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Every Java platform is required to provide MD5, so the catch below is not expected
			// to run.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return HexFormat.of().formatHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
	}
}
