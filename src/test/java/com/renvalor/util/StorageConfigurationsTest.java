package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * storage.json as the program reads it, once per JVM: this class runs in a JVM of its own (pom.xml's
 * storage-tests execution).
 */
class StorageConfigurationsTest {

	@TempDir
	Path uploadDir;

	private String savedUploadDir;

	@BeforeEach
	void useTempUploadDir() {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
	}

	@AfterEach
	void restoreUploadDir() {
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
	}

	private void writeConfig(String json) throws Exception {
		Files.write(uploadDir.resolve(StorageConfigurations.FILE_NAME), json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void loadsTheFileAndPicksS3() throws Exception {
		writeConfig("{\"type\": \"S3\", \"endPointURL\": \"http://127.0.0.1:9000\", \"region\": \"eu-west-1\","
				+ " \"accessKey\": \"AK\", \"secretKey\": \"SK\", \"bucketName\": \"dumps\"}");
		assertTrue(StorageConfigurations.isStorageConfigured());
		assertTrue(StorageConfigurations.isS3Configured());
		assertFalse(StorageConfigurations.isGCSConfigured());
		assertEquals("AK", StorageConfigurations.accessKey());
		assertEquals("SK", StorageConfigurations.secreteKey());
		assertEquals("eu-west-1", StorageConfigurations.region());
		assertEquals("dumps", StorageConfigurations.bucketName());
		assertEquals("http://127.0.0.1:9000", StorageConfigurations.endPointURL());
		assertEquals(StorageReader.class, StorageUtil.getReader().getClass());
		assertEquals(StorageWriter.class, StorageUtil.getWriter().getClass());
		// the client talks to the configured endpoint with path-style bucket addressing
		assertEquals("http://127.0.0.1:9000/dumps/shared/a.log",
				S3ClientFactory.withEndPointURL().getUrl("dumps", "shared/a.log").toString());
	}

	@Test
	void isS3EndpointTellsAmazonFromOtherServers() {
		assertTrue(StorageConfigurations.isS3Endpoint(null));
		assertTrue(StorageConfigurations.isS3Endpoint("https://s3.eu-west-1.amazonaws.com"));
		assertTrue(StorageConfigurations.isS3Endpoint("s3.cn-north-1.amazonaws.com.cn"));
		assertFalse(StorageConfigurations.isS3Endpoint("http://127.0.0.1:9000"));
		assertFalse(StorageConfigurations.isS3Endpoint("https://amazonaws.com.example.org"));
	}
}
