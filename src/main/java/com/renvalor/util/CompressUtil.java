/*
 * Builds zip archives from local files. The path overload wraps its one file in an array and hands
 * it to the array overload, which streams each file into its own entry and removes the target on
 * any I/O error.
 */
package com.renvalor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Zips files with java.util.zip.
 */
public class CompressUtil {

	private final static Logger s_logger = LogManager.getLogger(CompressUtil.class);

	/**
	 * Zips one file into target, the entry named after the file.
	 * @throws IOException on failure; a partly written target is removed.
	 */
	public static void zipFile(String sourceFilePath, String targetFilePath) throws IOException {
		zipFile(new File[] { new File(sourceFilePath) }, new File(targetFilePath));
	}

	/**
	 * Zips the files into target, each entry named after its file; the target itself is skipped
	 * when it is among the inputs.
	 * @throws IOException on failure (e.g. a missing input); a partly written target is removed.
	 */
	public static void zipFile(File[] files, File target) throws IOException {
		// The canonical form lets the self-check below catch the target under another spelling,
		// such as a relative path or one with "..", which would otherwise be read while being
		// written.
		File targetFile = target.getCanonicalFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(targetFile))) {
			for (File file : files) {
				if (file.getCanonicalFile().equals(targetFile)) {
					continue;
				}
				// Entries are flat and named only after the file, so two inputs with the same name
				// make ZipOutputStream throw a duplicate-entry ZipException, failing the whole
				// archive.
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			s_logger.error("Failed to zip into " + target + ": " + ExceptionUtil.getDetails(e));
			// The try-with-resources has already closed the stream when this runs, so the file is
			// no longer held open as it is deleted.
			Files.deleteIfExists(targetFile.toPath());
			throw e;
		}
	}
}
