/*
 * Turns an upload into either a stored file or a list of lines. readPayload settles the payload's
 * name from request attributes and parameters, passes the raw stream through decode to unpack gzip
 * or zip, then copies it to disk or reads it as UTF-8 lines. isFileSupported and extension judge a
 * name by its last extension and take no part in reading.
 */
package com.renvalor.framework.api;

import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.SupportedFileType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads an API request's payload: the request body, or the upload Part that a web upload puts
 * into the request attribute "part". A gzip or zip payload (told by its first bytes) is unpacked
 * on the way: a zip gives its first file.
 */
public class PayloadReaderOne {

	private final static Logger s_logger = LogManager.getLogger(PayloadReaderOne.class);

	/** Request attribute: an upload Part to read instead of the body. */
	public static final String PART = "part";
	/** Request attribute: the name to store the payload under, as it is. */
	public static final String FILE_NAME_AS_IS = "fileNameAsIs";
	/** Request attribute: the path to write the payload to, as it is. */
	public static final String FILE_PATH_AS_IS = "filePathAsIs";
	/** Request parameters: the name the payload was sent under. */
	public static final String RAW_FILE_NAME = "rawFileName";
	public static final String FILE_NAME = "fileName";
	public static final String DEFAULT_FILE_NAME = "api-payload.txt";

	/**
	 * Where the payload goes.
	 */
	public enum Mode {
		/** Read into lines (FileIdentifier.getLines()); nothing is written. */
		READ_TO_MEMORY,
		/** Written to a file: filePathAsIs, else a new path under uploadDir. */
		WRITE_TO_DISK
	}

	/**
	 * Reads the payload as the mode says.
	 *
	 * @return the stored path (WRITE_TO_DISK) or the lines (READ_TO_MEMORY), with the payload's name
	 */
	public static FileIdentifier readPayload(HttpServletRequest request, Mode mode) throws IOException {
		// An attribute that is missing or is not a Part means the request body is the payload.
		Part part = (request.getAttribute(PART) instanceof Part) ? (Part) request.getAttribute(PART) : null;
		String rawName = (part != null) ? part.getSubmittedFileName() : request.getParameter(RAW_FILE_NAME);
		rawName = StringUtil.isValid(rawName) ? rawName : request.getParameter(FILE_NAME);
		String fileName = (String) request.getAttribute(FILE_NAME_AS_IS);
		if (!StringUtil.isValid(fileName)) {
			// getName keeps the last path segment, so "logs/gc.log" is stored as "gc.log"; with no
			// name at all, DEFAULT_FILE_NAME is used.
			fileName = StringUtil.isValid(rawName) ? new File(rawName.trim()).getName() : DEFAULT_FILE_NAME;
		}

		// The try closes the decoded stream, and with it the Part's or the request's stream, on
		// every path.
		try (InputStream in = decode(part != null ? part.getInputStream() : request.getInputStream())) {
			if (mode == Mode.READ_TO_MEMORY) {
				FileIdentifier fid = new FileIdentifier(null, fileName);
				fid.setLines(readLines(in));
				return fid;
			}
			String filePathAsIs = (String) request.getAttribute(FILE_PATH_AS_IS);
			// filePathAsIs is used as given and, because of REPLACE_EXISTING below, overwrites a
			// file already there.
			File file = new File(StringUtil.isValid(filePathAsIs) ? filePathAsIs : FileUtil.generateFilePath(fileName));
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			s_logger.info("Payload " + fileName + " (" + size + " bytes) written to " + file.getPath());
			return new FileIdentifier(file.getPath(), fileName);
		}
	}

	/**
	 * @return true when the name ends with a supported file type or compression (e.g. gc.log,
	 *         heap_dump.zip); false for other or missing extensions.
	 */
	public static boolean isFileSupported(String fileName) {
		String extension = extension(fileName);
		if (extension == null) {
			return false;
		}
		for (SupportedFileType type : SupportedFileType.values()) {
			// Matched against the constant names, so the upper-cased extension must equal one
			// exactly: "heap_dump.zip" gives "ZIP", "gc.log.gz" gives "GZ".
			if (type.name().equals(extension)) {
				return true;
			}
		}
		for (ContentEncoding encoding : ContentEncoding.values()) {
			if (encoding.name().equals(extension)) {
				return true;
			}
		}
		return false;
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		// readLine drops the \n, \r\n or \r ending, and a trailing newline adds no empty last
		// line.
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}

	private static InputStream decode(InputStream raw) throws IOException {
		InputStream in = new BufferedInputStream(raw);
		// mark(4) lets reset push the four peeked bytes back, so the chosen stream still starts at
		// the first byte.
		in.mark(4);
		// readNBytes returns fewer bytes for a shorter payload, which is why both checks test
		// magic.length.
		byte[] magic = in.readNBytes(4);
		in.reset();
		// The & 0xff is needed because bytes are signed: 0x8b is -117 as a byte and would never
		// equal the int 0x8b.
		if (magic.length >= 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b) {
			return new GZIPInputStream(in);
		}
		if (magic.length == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
			ZipInputStream zip = new ZipInputStream(in);
			// Directory entries are skipped, and the stream is returned at the first file entry;
			// reads end where that entry ends, so later entries are never read.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (!entry.isDirectory()) {
					return zip;
				}
			}
			zip.close();
			// A zip with no file entry fails the request, and doPost answers it with
			// REQUEST_FAILED.
			throw new IllegalStateException("The zip payload holds no file");
		}
		return in;
	}

	private static String extension(String name) {
		if (!StringUtil.isValid(name) || name.lastIndexOf('.') < 0) {
			return null;
		}
		// Takes the text after the last dot, trimmed and upper-cased: "gc.log" gives "LOG", and a
		// name without a dot gives null.
		return name.substring(name.lastIndexOf('.') + 1).trim().toUpperCase();
	}
}
