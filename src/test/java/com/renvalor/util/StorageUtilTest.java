package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageUtilTest {

	@TempDir
	Path uploadDir;

	private String savedUploadDir;

	@BeforeEach
	void configureS3() throws Exception {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		Files.write(uploadDir.resolve(StorageConfigurations.FILE_NAME), "{\"type\": \"s3\"}".getBytes(StandardCharsets.UTF_8));
	}

	@AfterEach
	void restoreUploadDir() {
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
	}

	@Test
	void onlyKeysOutsideTheUploadFolderAreS3Paths() {
		assertTrue(StorageUtil.isS3FilePath("shared/2024/3/7/--gc.log--9-5-7"));
		assertFalse(StorageUtil.isS3FilePath(uploadDir.resolve("shared/2024/3/7/--gc.log--9-5-7").toString()));
		assertFalse(StorageUtil.isS3FilePath("/var/log/gc.log"));
		assertFalse(StorageUtil.isS3FilePath(""));
	}
}
