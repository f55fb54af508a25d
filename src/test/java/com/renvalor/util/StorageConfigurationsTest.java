package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
	void withoutFileNothingIsConfiguredAndLocalDiskIsUsed() throws Exception {
		assertFalse(StorageConfigurations.isStorageConfigured());
		assertFalse(StorageConfigurations.isS3Configured());
		assertFalse(StorageConfigurations.isGCSConfigured());
		assertNull(StorageConfigurations.accessKey());
		assertNull(StorageConfigurations.bucketName());
		assertNull(StorageConfigurations.endPointURL());
		assertEquals("us-east-1", StorageConfigurations.region());
		// a key-like path is a local path when no storage is configured
		assertFalse(StorageUtil.isS3FilePath("shared/2024/3/7/--gc.log--9-5-7"));

		// a file that is not JSON leaves storage unconfigured as well
		writeConfig("type = s3");
		assertFalse(StorageConfigurations.isStorageConfigured());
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

		// a changed file is read again
		writeConfig("{\"bucketName\": \"other\"}");
		assertEquals("other", StorageConfigurations.bucketName());
	}

	@Test
	void gcsTypePicksTheGcsReaderAndWriter() throws Exception {
		writeConfig("{\"type\": \"gcs\", \"gcsProjectId\": \"p1\", \"bucketName\": \"dumps\"}");
		assertTrue(StorageConfigurations.isGCSConfigured());
		assertFalse(StorageConfigurations.isS3Configured());
		assertTrue(StorageUtil.getReader() instanceof GCSReader);
		assertTrue(StorageUtil.getWriter() instanceof GCSWriter);
	}

	@Test
	void isS3EndpointTellsAmazonFromOtherServers() {
		assertTrue(StorageConfigurations.isS3Endpoint(null));
		assertTrue(StorageConfigurations.isS3Endpoint("https://s3.eu-west-1.amazonaws.com"));
		assertTrue(StorageConfigurations.isS3Endpoint("s3.cn-north-1.amazonaws.com.cn"));
		assertFalse(StorageConfigurations.isS3Endpoint("http://127.0.0.1:9000"));
		assertFalse(StorageConfigurations.isS3Endpoint("https://amazonaws.com.example.org"));
	}

	@Test
	void s3ClientHonoursTheConfiguredEndpointWithPathStyle() throws Exception {
		writeConfig("{\"endPointURL\": \"http://127.0.0.1:9000\", \"accessKey\": \"AK\", \"secretKey\": \"SK\"}");
		assertEquals("http://127.0.0.1:9000/dumps/shared/a.log",
				S3ClientFactory.withEndPointURL().getUrl("dumps", "shared/a.log").toString());

		writeConfig("{\"region\": \"eu-west-1\", \"accessKey\": \"AK\", \"secretKey\": \"SK\"}");
		assertEquals("https://dumps.s3.eu-west-1.amazonaws.com/shared/a.log",
				S3ClientFactory.withEndPointURL().getUrl("dumps", "shared/a.log").toString());
	}
}
