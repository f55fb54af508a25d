package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazonaws.auth.BasicAWSCredentials;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class S3AuthUtilTest {

	/** AWS's published SigV4 example of a browser POST policy; the date of the given time is the signing date. */
	@Test
	void signsThePublishedAwsPolicyExample() throws Exception {
		// S3 browser POST example: the Base64 policy is the string to sign.
		String policy = String.join("\r\n",
				"{ \"expiration\": \"2015-12-30T12:00:00.000Z\",",
				"  \"conditions\": [",
				"    {\"bucket\": \"sigv4examplebucket\"},",
				"    [\"starts-with\", \"$key\", \"user/user1/\"],",
				"    {\"acl\": \"public-read\"},",
				"    {\"success_action_redirect\": \"http://sigv4examplebucket.s3.amazonaws.com/successful_upload.html\"},",
				"    [\"starts-with\", \"$Content-Type\", \"image/\"],",
				"    {\"x-amz-meta-uuid\": \"14365123651274\"},",
				"    {\"x-amz-server-side-encryption\": \"AES256\"},",
				"    [\"starts-with\", \"$x-amz-meta-tag\", \"\"],",
				"",
				"    {\"x-amz-credential\": \"AKIAIOSFODNN7EXAMPLE/20151229/us-east-1/s3/aws4_request\"},",
				"    {\"x-amz-algorithm\": \"AWS4-HMAC-SHA256\"},",
				"    {\"x-amz-date\": \"20151229T000000Z\" }",
				"  ]",
				"}");
		String encoded = Base64.getEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
		S3AuthUtil s3 = new S3AuthUtil(new BasicAWSCredentials("AKIAIOSFODNN7EXAMPLE",
				"wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY"), "us-east-1", "s3");
		assertEquals("8afdbf4008c03f22c2cd3cdb72e4afbb1f6a588f3255ac628749a66d7f09699e",
				s3.getSignature(encoded, LocalDateTime.of(2015, 12, 29, 23, 59, 59)));

	}
}
