package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;
import org.tukaani.xz.XZOutputStream;

/**
 * An upload is read whatever its compression: a zip is known by its content and each entry is read;
 * xz and lzma are known by their headers.
 */
class FileUtilTest {

	private static final List<String> GC_LINES = List.of("2024-01-01T10:00:00.000+0000: [GC (Allocation Failure) 512K->128K(1024K), 0.0012 secs]",
			"2024-01-01T10:00:01.000+0000: [Full GC (Ergonomics) 900K->100K(1024K), 0.0300 secs]");

	@TempDir
	Path dir;

	@Test
	void readsEveryEntryOfAZipKnownByContentNotName() throws IOException {
		Path zip = dir.resolve("--gc.zip--10-1-2-abc");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			out.putNextEntry(new ZipEntry("logs/"));
			out.putNextEntry(new ZipEntry("logs/gc.log.0"));
			out.write((GC_LINES.get(0) + "\n").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("logs/gc.log.1"));
			out.write(GC_LINES.get(1).getBytes(StandardCharsets.UTF_8));
		}

		assertEquals(GC_LINES, FileUtil.readFileContents(zip.toString()));
	}

	@Test
	void readsXzAndLzmaKnownByHeaderNotName() throws IOException {
		byte[] log = String.join("\n", GC_LINES).getBytes(StandardCharsets.UTF_8);
		Path xz = dir.resolve("--gc.log--10-1-2-xz");
		try (XZOutputStream out = new XZOutputStream(new FileOutputStream(xz.toFile()), new LZMA2Options())) {
			out.write(log);
		}
		Path lzma = dir.resolve("--gc.log--10-1-2-lzma");
		try (LZMAOutputStream out = new LZMAOutputStream(new FileOutputStream(lzma.toFile()), new LZMA2Options(), -1)) {
			out.write(log);
		}

		assertEquals(GC_LINES, FileUtil.readFileContents(xz.toString()));
		assertEquals(GC_LINES, FileUtil.readFileContents(lzma.toString()));
	}
}
