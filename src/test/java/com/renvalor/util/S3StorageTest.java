package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The S3 reader and writer through S3ClientFactory against a configured endpoint on this machine:
 * the served S3 server (s3proxy, filesystem backend).
 */
class S3StorageTest {

	private static final String BUCKET = "gceasydumps";

	@TempDir
	Path uploadDir;

	private S3ProxyServer s3;

	@BeforeEach
	void startS3() throws Exception {
		s3 = new S3ProxyServer(uploadDir, BUCKET);
	}

	@AfterEach
	void stopS3() throws Exception {
		s3.stop();
	}

	@Test
	void uploadsAreReadBackUnpackingZip() throws Exception {
		StorageWriter writer = StorageUtil.getWriter();
		StorageReader reader = StorageUtil.getReader();

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("gc1.log"));
			out.write("one\n".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("gc2.log"));
			out.write("two\n".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(writer.upload(BUCKET, "shared/2024/3/7/--gc.zip--9-5-7", new ByteArrayInputStream(zip.toByteArray())));
		assertEquals(List.of("one", "two"), reader.readStorageFileContents(BUCKET, "shared/2024/3/7/--gc.zip--9-5-7"));

		Path file = Files.write(uploadDir.resolve("saml.xml"), "<properties/>".getBytes(StandardCharsets.UTF_8));
		assertTrue(writer.upload(BUCKET, "saml.xml", file.toFile()));
		try (InputStream in = reader.getStorageInputStream(BUCKET, "saml.xml")) {
			assertEquals("<properties/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(reader.doesObjectExist(BUCKET, "saml.xml"));
		assertFalse(reader.doesObjectExist(BUCKET, "missing.xml"));
		assertFalse(writer.upload("no-such-bucket", "a.txt", new ByteArrayInputStream(new byte[1])));
	}

	@Test
	void listsAndDeletesFolders() {
		StorageWriter writer = StorageUtil.getWriter();
		StorageReader reader = StorageUtil.getReader();
		for (String key : List.of("ycrash/", "ycrash/ou1/a-attendance-registry.txt", "ycrash/ou1/2024/gc.log",
				"ycrash/ou2/meta.txt", "ycrash-m3/x.txt")) {
			// a folder marker is an empty object
			assertTrue(writer.upload(BUCKET, key, new ByteArrayInputStream(key.endsWith("/") ? new byte[0] : key.getBytes(StandardCharsets.UTF_8))));
		}

		assertEquals(List.of("ycrash/ou1/2024/gc.log", "ycrash/ou1/a-attendance-registry.txt"), reader.listings(BUCKET, "ycrash/ou1/"));
		// the folder marker "ycrash/" and the sibling "ycrash-m3" are not entries of "ycrash"
		assertEquals(List.of("ycrash/ou1/", "ycrash/ou2/"), reader.listingsFirstLevel(BUCKET, "ycrash"));
		assertEquals(List.of("ycrash/ou1/a-attendance-registry.txt"), reader.listingFiles(BUCKET, "ycrash/ou1", "attendance"));

		reader.deleteFile(BUCKET, "ycrash/ou1");
		assertEquals(List.of(), reader.listings(BUCKET, "ycrash/ou1/"));
		assertTrue(reader.doesObjectExist(BUCKET, "ycrash/ou2/meta.txt"));
	}
}
