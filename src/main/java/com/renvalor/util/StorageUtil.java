/*
 * Chooses the reader and writer for the configured remote storage and builds the keys that objects
 * are stored under. The key layout mirrors the upload folder: buildS3FilePath strips the canonical
 * upload folder from a local path. isS3FilePath treats a path as a key only when it is relative
 * and does not resolve inside that folder. Both depend on -DuploadDir and on StorageConfigurations
 * as read at first use.
 */
package com.renvalor.util;

import java.io.File;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Remote storage helpers: the reader and writer for the configured storage, and the layout of the
 * keys. An upload's key is "shared/yyyy/m/d/--name--h-m-s", the same layout as the files in the
 * upload folder, so a local path maps onto its key by dropping the upload folder.
 */
public abstract class StorageUtil {

	private final static Logger s_logger = LogManager.getLogger(StorageUtil.class);

	/** Separates the original file name from the rest of a key's last segment. */
	public static final String FILE_DELIMITER = "--";

	protected static final String S3_LICENSE_DIR = "licenses";

	/** The expiry of the browser upload policies (ISO 8601, UTC). */
	protected static final String EXPIRATION_DATE = "2099-12-31T23:59:59.000Z";

	private static final String SHARED_DIR = "shared";

	/** The name the browser puts in place of its file's name in an upload form's key. */
	private static final String FILE_NAME_VARIABLE = "${filename}";

	/**
	 * @return the reader for the configured storage: GCS when so configured, otherwise S3.
	 */
	public static StorageReader getReader() {
		// A new instance is created on every call, and the choice follows the configuration as
		// loaded at first use.
		return StorageConfigurations.isGCSConfigured() ? new GCSReader() : new StorageReader();
	}

	/**
	 * @return the writer for the configured storage: GCS when so configured, otherwise S3.
	 */
	public static StorageWriter getWriter() {
		return StorageConfigurations.isGCSConfigured() ? new GCSWriter() : new StorageWriter();
	}

	/**
	 * @return the folder of the day's uploads, e.g. "shared/2024/3/7/".
	 */
	protected static String getUploadDir(Calendar cal) {
		// Calendar.MONTH counts from 0, hence the +1. The parts are not zero-padded, so the ninth
		// day of the third month gives "3/9".
		return SHARED_DIR + "/" + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/"
				+ cal.get(Calendar.DAY_OF_MONTH) + "/";
	}

	/**
	 * @return the key of a browser upload: dir + "--${filename}--" + suffix.
	 */
	protected static String getUploadFilePath(Calendar cal, String dir, String suffix) {
		// When the browser posts the form, it replaces ${filename} with the name of the chosen
		// file.
		return dir + FILE_DELIMITER + FILE_NAME_VARIABLE + FILE_DELIMITER + suffix;
	}

	/**
	 * @return the key for a file of the upload folder: its path below the folder with "/"
	 *         separators; a file elsewhere goes into today's upload folder. Null for null.
	 */
	public static String buildS3FilePath(String localPath) {
		if (!StringUtil.isValid(localPath)) {
			return null;
		}
		String relative = relativeToUploadDir(localPath);
		if (relative != null) {
			return relative;
		}
		// Only the file name is kept here; the rest of a path outside the upload folder is
		// dropped.
		return buildS3FilePathWithName(new File(localPath).getName());
	}

	/**
	 * @return the key of the file name in today's upload folder.
	 */
	public static String buildS3FilePathWithName(String fileName) {
		return getUploadDir(Calendar.getInstance()) + fileName;
	}

	/**
	 * @return true when remote storage is configured and the path is a key, that is neither an
	 *         absolute path nor a path inside the upload folder.
	 */
	public static boolean isS3FilePath(String path) {
		if (!StringUtil.isValid(path) || !StorageConfigurations.isStorageConfigured()) {
			return Boolean.FALSE;
		}
		// A relative path is resolved against the working folder, so it counts as local only when
		// it lands inside the upload folder.
		return !new File(path).isAbsolute() && relativeToUploadDir(path) == null;
	}

	/**
	 * @return the path below the upload folder with "/" separators, or null when the path is not
	 *         inside it.
	 */
	private static String relativeToUploadDir(String path) {
		String uploadDir = System.getProperty("uploadDir");
		if (!StringUtil.isValid(uploadDir)) {
			return null;
		}
		try {
			// getCanonicalPath resolves ".." and symbolic links. The appended separator keeps
			// "/data/upload2/x" from matching "/data/upload", and the upload folder itself is not
			// counted as inside.
			String base = new File(uploadDir).getCanonicalPath() + File.separator;
			String canonical = new File(path).getCanonicalPath();
			if (!canonical.startsWith(base)) {
				return null;
			}
			// Example: with uploadDir /data/up, "/data/up/shared/2024/3/7/x" gives
			// "shared/2024/3/7/x". Separators become "/" on any platform.
			return canonical.substring(base.length()).replace(File.separatorChar, '/');
		}
		catch (Exception e) {
			// An IO failure while resolving the path counts as the path being outside the folder.
			s_logger.error("Failed to resolve " + path + " against the upload folder: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
