package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Masking of secret system properties, and the device name cleaned for a folder name.
 */
class TextUtilTest {

	@Test
	void masksSecretPropertiesOnly() {
		assertEquals("********", TextUtil.getMaskData("javax.net.ssl.keyStorePassword", "abc"));
		assertEquals("********", TextUtil.getMaskData("aws.secretKey", "s3cr3t"));
		assertEquals("/usr/lib/jvm", TextUtil.getMaskData("java.home", "/usr/lib/jvm"));
		assertEquals("host01", TextUtil.removeNonAlphanumeric("host-01/../"));
	}
}
