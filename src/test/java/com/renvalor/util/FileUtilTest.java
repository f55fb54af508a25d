package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uploads are read whatever their compression, kept under uploadDir and archived so they can be
 * read again.
 */
class FileUtilTest {

	private static final List<String> GC_LINES = List.of("2024-01-01T10:00:00.000+0000: [GC (Allocation Failure) 512K->128K(1024K), 0.0012 secs]",
			"2024-01-01T10:00:01.000+0000: [Full GC (Ergonomics) 900K->100K(1024K), 0.0300 secs]");

	@TempDir
	Path dir;
	private String previousUploadDir;

	@BeforeEach
	void setUploadDir() {
		previousUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", dir.toString());
	}

	@AfterEach
	void restoreUploadDir() {
		if (previousUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", previousUploadDir);
		}
	}

	@Test
	void readsPlainGzipAndZipFilesByContentNotName() throws IOException {
		Path plain = dir.resolve("gc.log");
		Files.write(plain, GC_LINES);

		Path gz = dir.resolve("--gc.log.gz--10-1-2-abc");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz.toFile()))) {
			out.write(String.join("\n", GC_LINES).getBytes(StandardCharsets.UTF_8));
		}

		Path zip = dir.resolve("--gc.zip--10-1-2-abc");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			out.putNextEntry(new ZipEntry("logs/"));
			out.putNextEntry(new ZipEntry("logs/gc.log.0"));
			out.write((GC_LINES.get(0) + "\n").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("logs/gc.log.1"));
			out.write(GC_LINES.get(1).getBytes(StandardCharsets.UTF_8));
		}

		assertEquals(GC_LINES, FileUtil.readFileContents(plain.toString()));
		assertEquals(GC_LINES, FileUtil.readFileContents(gz.toString()));
		assertEquals(GC_LINES, FileUtil.readFileContents(zip.toString()));
	}

	@Test
	void uploadIsStoredUnderUploadDirArchivedAndStillReadable() throws IOException {
		String filePath = FileUtil.generateFilePath("C:\\Users\\me\\my--gc.log");
		assertTrue(new File(filePath).getCanonicalPath().startsWith(dir.toFile().getCanonicalPath() + File.separator + "shared"));
		assertEquals("my--gc.log", FileUtil.extractFileNameWithOutSuffix(filePath));
		assertTrue(new File(filePath).getParentFile().isDirectory());

		Files.write(Path.of(filePath), GC_LINES);
		String archived = FileUtil.archiveFile(filePath);

		assertFalse(new File(filePath).exists());
		assertEquals(GC_LINES, FileUtil.readFileContents(archived));
		assertEquals("my--gc.log", FileUtil.extractFileNameWithOutSuffix(archived));
		assertEquals(archived, FileUtil.archiveFile(archived));
	}

	@Test
	void writesReadsAndAppendsLines() throws IOException {
		String path = dir.resolve("ycrash/ou/incident.txt").toString();
		FileUtil.writeReport(path, List.of("IC=1"));
		FileUtil.writeReport(path, List.of("IC=2"));
		FileUtil.writeOrAppend(path, List.of("IC=3"));
		assertEquals(List.of("IC=2", "IC=3"), FileUtil.readFileContents(path));

		List<String> files = new ArrayList<>();
		FileUtil.listFilesRecursively(FileUtil.getUploadDir(), files);
		assertEquals(List.of(new File(path).getAbsolutePath()), files);
	}

	@Test
	void unzipsIntoFolderAndRefusesBrokenOrEscapingZips() throws IOException {
		Path zip = dir.resolve("report.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			out.putNextEntry(new ZipEntry("index.html"));
			out.write("<html/>".getBytes(StandardCharsets.UTF_8));
		}
		FileUtil.decompressFile(zip.toString());
		assertEquals("<html/>", Files.readString(dir.resolve("report.zip-folder/index.html")));

		Path broken = dir.resolve("broken.zip");
		Files.writeString(broken, "not a zip");
		assertNull(FileUtil.decompressZipFileAlone(dir.resolve("out").toString(), broken.toString()));

		Path evil = dir.resolve("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil.toFile()))) {
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write('x');
		}
		assertThrows(IOException.class, () -> FileUtil.decompressFile(evil.toString()));
		assertFalse(Files.exists(dir.resolve("escaped.txt")));
	}

	@Test
	void deletesFoldersWithTheirContent() throws IOException {
		Path folder = dir.resolve("mat-folder/sub");
		Files.createDirectories(folder);
		Files.writeString(folder.resolve("a.txt"), "a");
		FileUtil.delete(dir.resolve("mat-folder").toString());
		assertFalse(Files.exists(dir.resolve("mat-folder")));
	}
}
