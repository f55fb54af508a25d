package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;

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
	void uploadKeyCarriesTheOriginalNameBetweenDelimiters() {
		Calendar cal = new GregorianCalendar(2024, Calendar.MARCH, 7, 9, 5, 7);
		String dir = StorageUtil.getUploadDir(cal);
		assertEquals("shared/2024/3/7/", dir);
		String key = StorageUtil.getUploadFilePath(cal, dir, "9-5-7");
		assertEquals("shared/2024/3/7/--${filename}--9-5-7", key);

		// the browser puts the file's name in place of ${filename}; the servlets take it back out
		String uploaded = key.replace("${filename}", "gc.log");
		String lastSegment = uploaded.substring(uploaded.lastIndexOf('/') + 1);
		assertEquals("gc.log", lastSegment.split(StorageUtil.FILE_DELIMITER)[1]);
	}

	@Test
	void localPathMapsToItsKeyBelowTheUploadFolder() {
		String local = uploadDir.resolve("shared/2024/3/7/--dump.hprof--9-5-7.zip").toString();
		assertEquals("shared/2024/3/7/--dump.hprof--9-5-7.zip", StorageUtil.buildS3FilePath(local));
		assertNull(StorageUtil.buildS3FilePath(null));

		String elsewhere = new File(System.getProperty("java.io.tmpdir"), "x.json").getAbsolutePath();
		assertEquals(StorageUtil.getUploadDir(Calendar.getInstance()) + "x.json", StorageUtil.buildS3FilePath(elsewhere));
	}

	@Test
	void onlyKeysOutsideTheUploadFolderAreS3Paths() {
		assertTrue(StorageUtil.isS3FilePath("shared/2024/3/7/--gc.log--9-5-7"));
		assertFalse(StorageUtil.isS3FilePath(uploadDir.resolve("shared/2024/3/7/--gc.log--9-5-7").toString()));
		assertFalse(StorageUtil.isS3FilePath("/var/log/gc.log"));
		assertFalse(StorageUtil.isS3FilePath(""));
	}
}
