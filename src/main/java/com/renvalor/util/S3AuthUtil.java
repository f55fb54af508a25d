/*
 * Signs an upload policy with AWS Signature Version 4, using the credentials, region and service
 * given at construction. getSignature derives a signing key from the secret key through a chain of
 * HMAC-SHA256 steps and then signs the policy with that key. hmac and toHex keep no state, so one
 * instance can sign for several dates.
 */
package com.renvalor.util;

import com.amazonaws.auth.BasicAWSCredentials;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4 for a browser POST upload: the Base64 policy is the string to sign.
 */
public class S3AuthUtil {

	private static final String HMAC_SHA256 = "HmacSHA256";

	private static final DateTimeFormatter DATE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd");

	private final BasicAWSCredentials credentials;

	private final String region;

	private final String service;

	public S3AuthUtil(BasicAWSCredentials credentials, String region, String service) {
		this.credentials = credentials;
		this.region = region;
		this.service = service;
	}

	/**
	 * @param stringToSign the Base64 policy
	 * @param dateTime     the signing time in UTC; its date must be the date of the policy's
	 *                     x-amz-credential and x-amz-date
	 * @return the lower-case hex HMAC-SHA256 of stringToSign under the key derived for the date,
	 *         region and service
	 */
	public String getSignature(String stringToSign, LocalDateTime dateTime) throws Exception {
		// Each step keys the next HMAC with the previous result, in the fixed order date, region,
		// service, "aws4_request". Changing that order or the yyyyMMdd date format gives a
		// signature the server rejects.
		byte[] key = ("AWS4" + credentials.getAWSSecretKey()).getBytes(StandardCharsets.UTF_8);
		key = hmac(key, dateTime.format(DATE_STAMP));
		key = hmac(key, region);
		key = hmac(key, service);
		key = hmac(key, "aws4_request");
		return toHex(hmac(key, stringToSign));
	}

	private static byte[] hmac(byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance(HMAC_SHA256);
		mac.init(new SecretKeySpec(key, HMAC_SHA256));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask keeps only the nibble, because byte is signed. For 0xA5, (b >> 4) & 0xF =
			// 10 gives 'a' and b & 0xF = 5 gives '5', so the output is "a5"; forDigit yields lower
			// case.
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
