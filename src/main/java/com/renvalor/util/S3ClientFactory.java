/*
 * Lazily builds and caches a single AmazonS3 client from StorageConfigurations. withEndPointURL
 * creates the client on its first call under the class lock and returns that same instance
 * afterwards, so settings read later are never applied. build chooses between a custom endpoint
 * and an Amazon region. credentials chooses between the configured keys and the SDK's default
 * provider chain.
 */
package com.renvalor.util;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the one S3 client of the application from the storage configuration.
 */
public class S3ClientFactory {

	private final static Logger s_logger = LogManager.getLogger(S3ClientFactory.class);

	private static AmazonS3 s_client;

	/**
	 * @return the S3 client: with a configured endpoint (an S3-compatible server) it talks to that
	 *         endpoint with path-style bucket addressing, otherwise to Amazon in the configured region.
	 */
	public static synchronized AmazonS3 withEndPointURL() {
		// Because the method is synchronized, concurrent first calls build the client only once.
		if (s_client == null) {
			s_client = build();
		}
		return s_client;
	}

	private static AmazonS3 build() {
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(credentials());
		String endPointURL = StorageConfigurations.endPointURL();
		String region = StorageConfigurations.region();
		if (StringUtil.isValid(endPointURL)) {
			s_logger.info("S3 client on endpoint " + endPointURL + ", region " + region);
			// Path-style addressing puts the bucket in the URL path instead of the host name, so
			// the bucket name need not resolve as a sub-domain of the endpoint host.
			builder.withEndpointConfiguration(new EndpointConfiguration(endPointURL, region))
					.withPathStyleAccessEnabled(Boolean.TRUE);
		}
		else {
			s_logger.info("S3 client in region " + region);
			builder.withRegion(region);
		}
		return builder.build();
	}

	private static AWSCredentialsProvider credentials() {
		String accessKey = StorageConfigurations.accessKey();
		String secretKey = StorageConfigurations.secreteKey();
		if (StringUtil.isValid(accessKey) && StringUtil.isValid(secretKey)) {
			return new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
		}
		// This chain is used unless both keys are set; one key alone is ignored and the SDK looks
		// up credentials by itself.
		return DefaultAWSCredentialsProviderChain.getInstance();
	}
}
