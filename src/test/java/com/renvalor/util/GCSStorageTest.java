package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.storage.contrib.nio.testing.LocalStorageHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GCS reader and writer as StorageUtil hands them out for a storage.json of type gcs. The host setting keeps the
 * client off Google's credentials; google-cloud-nio's in-memory storage answers in place of the server
 * (LocalGCSRpcFactory).
 */
class GCSStorageTest {

	private static final String BUCKET = "ycrashdumps";

	@TempDir
	Path uploadDir;

	private String savedUploadDir;

	private StorageReader reader;

	private StorageWriter writer;

	@BeforeEach
	void configureGcs() throws Exception {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		String config = "{\"type\": \"gcs\", \"gcsProjectId\": \"renvalor\", \"endPointURL\": \"http://127.0.0.1:4443\"}";
		Files.write(uploadDir.resolve(StorageConfigurations.FILE_NAME), config.getBytes(StandardCharsets.UTF_8));
		// empties the in-memory storage
		LocalStorageHelper.getOptions();
		reader = StorageUtil.getReader();
		writer = StorageUtil.getWriter();
	}

	@AfterEach
	void restoreUploadDir() {
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
	}

	private static InputStream text(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The local storage lists in no order; GCS itself lists by name. */
	private static List<String> sorted(List<String> names) {
		return names.stream().sorted().toList();
	}

	@Test
	void writtenObjectsReadBackAsLinesUnpackingGzip() throws Exception {
		assertTrue(writer.upload(BUCKET, "ycrash/ou1/notes.txt", text("a\nb\n")));
		assertEquals(List.of("a", "b"), reader.readStorageFileContents(BUCKET, "ycrash/ou1/notes.txt"));

		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write("gc line 1\ngc line 2\n".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(writer.upload(BUCKET, "shared/gc.log.gz", new ByteArrayInputStream(gz.toByteArray()), "application/gzip"));
		assertEquals(List.of("gc line 1", "gc line 2"), reader.readStorageFileContents(BUCKET, "shared/gc.log.gz"));

		Path file = Files.write(uploadDir.resolve("report.json"), "{}".getBytes(StandardCharsets.UTF_8));
		assertTrue(writer.upload(BUCKET, "heap/report.json", file.toFile()));
		try (InputStream in = reader.getStorageInputStream(BUCKET, "heap/report.json")) {
			assertEquals("{}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(reader.doesObjectExist(BUCKET, "heap/report.json"));
		assertFalse(reader.doesObjectExist(BUCKET, "heap/missing.json"));
	}

	@Test
	void listingsSeeFoldersAndFilterFileNames() {
		writer.upload(BUCKET, "ycrash/ou1/host-attendance-registry.txt", text("h1"));
		writer.upload(BUCKET, "ycrash/ou1/notes.txt", text("n"));
		writer.upload(BUCKET, "ycrash/ou1/2024/gc.log", text("g"));
		writer.upload(BUCKET, "ycrash/ou2/meta.txt", text("m"));
		writer.upload(BUCKET, "ycrash-m3/x.txt", text("x"));

		assertEquals(List.of("ycrash/ou1/2024/gc.log", "ycrash/ou1/host-attendance-registry.txt", "ycrash/ou1/notes.txt"),
				sorted(reader.listings(BUCKET, "ycrash/ou1/")));
		// the first level of "ycrash" is its folders, not the sibling "ycrash-m3"
		assertEquals(List.of("ycrash/ou1/", "ycrash/ou2/"), sorted(reader.listingsFirstLevel(BUCKET, "ycrash")));
		// files directly inside the folder whose name holds the token
		assertEquals(List.of("ycrash/ou1/host-attendance-registry.txt"),
				reader.listingFiles(BUCKET, "ycrash/ou1", "-attendance-registry.txt"));
		assertEquals(List.of("ycrash/ou1/notes.txt"), reader.listFromPrefixOnly(BUCKET, "ycrash/ou1/", "notes"));
	}

	@Test
	void deletingAFolderDeletesEverythingUnderIt() {
		writer.upload(BUCKET, "ycrash/ou1/a.txt", text("a"));
		writer.upload(BUCKET, "ycrash/ou1/2024/b.txt", text("b"));
		writer.upload(BUCKET, "ycrash/ou10/c.txt", text("c"));

		reader.deleteFile(BUCKET, "ycrash/ou1");
		assertEquals(List.of(), reader.listings(BUCKET, "ycrash/ou1/"));
		assertTrue(reader.doesObjectExist(BUCKET, "ycrash/ou10/c.txt"));

		reader.deleteFile(BUCKET, "ycrash/ou10/c.txt");
		assertFalse(reader.doesObjectExist(BUCKET, "ycrash/ou10/c.txt"));
	}
}
