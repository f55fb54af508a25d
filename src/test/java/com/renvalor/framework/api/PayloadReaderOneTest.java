/*
 * Sends request bodies through PayloadReaderOne.readPayload in its two modes. READ_TO_MEMORY
 * returns the decoded lines and no path. WRITE_TO_DISK writes the unpacked content either under
 * the uploadDir system property or at a path given in request attributes, and returns that path
 * and file name. isFileSupported decides by file extension.
 */
package com.renvalor.framework.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.entity.FileIdentifier;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

class PayloadReaderOneTest {

	private static final String LOG = "line one\nline two\n";

	@TempDir
	Path uploadDir;

	@Test
	void gzipBodyIsReadToLines() throws Exception {
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write(LOG.getBytes(StandardCharsets.UTF_8));
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
		// No file name or content type is set, so the reader must recognise gzip from the bytes
		// themselves.
		request.setContent(gzip.toByteArray());

		FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.READ_TO_MEMORY);

		assertEquals(List.of("line one", "line two"), fid.getLines());
		// Memory mode keeps nothing on disk, so the path stays null.
		assertNull(fid.getPath());
	}

	@Test
	void zipBodyIsWrittenUnpackedUnderUploadDir() throws Exception {
		// WRITE_TO_DISK takes its target folder from this system-wide property.
		System.setProperty("uploadDir", uploadDir.toString());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("gc.log"));
			out.write(LOG.getBytes(StandardCharsets.UTF_8));
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
		// The "../" segments are dropped: only the last name segment is kept, and the written file
		// lands under uploadDir.
		request.setParameter("fileName", "../../etc/gc.zip");
		request.setContent(zip.toByteArray());

		FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.WRITE_TO_DISK);

		assertEquals("gc.zip", fid.getFileName());
		assertTrue(Path.of(fid.getPath()).startsWith(uploadDir));
		// The zip's single entry is written unpacked, so the file holds the plain log text.
		assertEquals(LOG, Files.readString(Path.of(fid.getPath())));
	}

	@Test
	void filePathAsIsIsHonoured() throws Exception {
		Path target = uploadDir.resolve("incident/dump-yc.bin");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver-heap");
		// Passed as attributes, not parameters: the path and name are used exactly as given, and
		// the missing "incident" folder is created for the write.
		request.setAttribute("filePathAsIs", target.toString());
		request.setAttribute("fileNameAsIs", "dump-yc.bin");
		request.setContent(LOG.getBytes(StandardCharsets.UTF_8));

		FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.WRITE_TO_DISK);

		assertEquals(target.toString(), fid.getPath());
		assertEquals("dump-yc.bin", fid.getFileName());
		assertEquals(LOG, Files.readString(target));
	}

	@Test
	void onlyKnownTypesAndCompressionsAreSupported() {
		assertTrue(PayloadReaderOne.isFileSupported("gc.log"));
		// The extension check ignores case; a name with no extension, or null, gives false.
		assertTrue(PayloadReaderOne.isFileSupported("heap_dump.ZIP"));
		assertFalse(PayloadReaderOne.isFileSupported("run.sh"));
		assertFalse(PayloadReaderOne.isFileSupported("README"));
		assertFalse(PayloadReaderOne.isFileSupported(null));
	}
}
