/*
 * Manages files under the folder named by the uploadDir system property. Uploads get a dated,
 * unique path from generateFilePath, may be gzipped in place by archiveFile, and are read back by
 * readFileContents, which sniffs leading bytes rather than trusting the extension and unwraps
 * gzip, xz, lzma and zip layers recursively down to UTF-8 lines. The remaining methods zip, unzip,
 * write, delete and list files; no state is shared beyond that property, which is read anew on
 * each call.
 */
package com.renvalor.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.XZInputStream;

/**
 * Files under the upload folder (-DuploadDir): reading (zip, gzip, xz and lzma transparently), writing,
 * archiving, zipping and names.
 */
public class FileUtil {

	private final static Logger s_logger = LogManager.getLogger(FileUtil.class);

	/**
	 * generateFilePath wraps the original name in this delimiter and extractFileNameWithOutSuffix
	 * searches for it, so both depend on its value.
	 */
	private static final String NAME_DELIMITER = "--";
	/** Length of the "--" that encloses the original name in a generated file name. */
	public static final int NAME_DELIMITER_LEN = NAME_DELIMITER.length();

	private static final String UPLOAD_DIR_PROPERTY = "uploadDir";
	private static final String SHARED_DIR = "shared";
	private static final String YCRASH_DIR = "ycrash";
	private static final String M3_DIR = "ycrash-m3";
	private static final String SAML_FILE = "saml.xml";
	private static final String GZ_SUFFIX = ".gz";
	private static final String FOLDER_SUFFIX = "-folder";

	/**
	 * @return the upload folder given by -DuploadDir, or null when it is not set.
	 */
	public static String getUploadDir() {
		return System.getProperty(UPLOAD_DIR_PROPERTY);
	}

	/**
	 * @return the ycrash folder inside the upload folder.
	 */
	public static String getYcrashDir() {
		return getUploadDir() + File.separator + YCRASH_DIR;
	}

	/**
	 * @return the m3 folder inside the upload folder.
	 */
	public static String getM3Dir() {
		return getUploadDir() + File.separator + M3_DIR;
	}

	/**
	 * Reads the lines of a file as UTF-8. A gzip, xz or lzma file is decompressed and a zip file
	 * yields the lines of all its files in order, whatever the file's name.
	 */
	public static List<String> readFileContents(String filePath) throws IOException {
		List<String> lines = new ArrayList<>();
		readLines(new FileInputStream(filePath), lines);
		return lines;
	}

	/**
	 * Adds the lines of the stream to lines and closes the stream.
	 */
	private static void readLines(InputStream in, List<String> lines) throws IOException {
		// Buffering is what makes mark and reset possible on any stream, including a decompressor
		// or zip entry passed in by a recursive call.
		try (InputStream data = new BufferedInputStream(in)) {
			// The mark allows peeking at six bytes, the longest signature checked (xz), and reset
			// rewinds so the chosen reader sees the stream from its first byte.
			data.mark(6);
			// A file shorter than six bytes gives a shorter array and the length checks in the is-
			// methods fail; an empty file thus falls to the text branch and adds no lines.
			byte[] magic = data.readNBytes(6);
			data.reset();
			if (isGzip(magic)) {
				// Each decompressor is read through a recursive call, so layers nest freely: a zip
				// holding gc.log.gz is read as zip, then gzip, then text.
				readLines(new GZIPInputStream(data), lines);
			} else if (isXz(magic)) {
				readLines(new XZInputStream(data), lines);
			} else if (isLzma(magic)) {
				readLines(new LZMAInputStream(data), lines);
			} else if (isZip(magic)) {
				ZipInputStream zip = new ZipInputStream(data);
				// Directory entries are skipped and every file entry is read in stored order, its
				// lines appended after the previous entry's.
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					if (!entry.isDirectory()) {
						// shielded, so that reading one entry does not close the zip
						readLines(CloseShieldInputStream.wrap(zip), lines);
					}
				}
			} else {
				// Data without a known signature is read as UTF-8 text; the reader itself is not
				// closed, the enclosing try closes the buffered stream beneath it.
				BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					lines.add(line);
				}
			}
		}
	}

	private static boolean isGzip(byte[] magic) {
		return magic.length >= 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b;
	}

	private static boolean isXz(byte[] magic) {
		return magic.length >= 6 && (magic[0] & 0xff) == 0xfd && magic[1] == '7' && magic[2] == 'z' && magic[3] == 'X' && magic[4] == 'Z'
				&& magic[5] == 0;
	}

	/**
	 * The .lzma header: the properties byte 0x5D (lc=3, lp=0, pb=2), then the dictionary size, whose
	 * low byte is 0 for the sizes lzma writes.
	 */
	private static boolean isLzma(byte[] magic) {
		// Only two bytes are compared, so any data starting with those two values takes the lzma
		// branch.
		return magic.length >= 2 && (magic[0] & 0xff) == 0x5d && magic[1] == 0;
	}

	private static boolean isZip(byte[] magic) {
		return magic.length >= 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
	}

	/**
	 * Only gzip and zip signatures count here, so archiveFile gzips an xz or lzma file once more;
	 * readLines still unwraps both layers.
	 */
	private static boolean isCompressed(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] magic = in.readNBytes(4);
			return isGzip(magic) || isZip(magic);
		}
	}

	/**
	 * Makes a new, unique path for an upload and creates its folder:
	 * uploadDir/shared/yyyy/M/d/--name--H-m-s-id.
	 * @param originalFilePath the name the user gave the file (any folders are dropped).
	 * @throws IllegalStateException when -DuploadDir is not set.
	 */
	public static String generateFilePath(String originalFilePath) {
		// Checked before any folder is made, so an unset or blank property fails here instead of
		// creating folders relative to the working directory.
		if (!StringUtil.isValid(getUploadDir())) {
			throw new IllegalStateException("The upload folder (-DuploadDir) is not set");
		}
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1; no field is zero-padded, so month index 2
		// and day 5 give the folders 3 and 5.
		String dir = getUploadDir() + File.separator + SHARED_DIR + File.separator + now.get(Calendar.YEAR) + File.separator
				+ (now.get(Calendar.MONTH) + 1) + File.separator + now.get(Calendar.DAY_OF_MONTH);
		// A failed mkdirs is only logged, so the returned path may lie in a folder that does not
		// exist.
		createDirectory(dir);
		// The first eight characters of a random UUID are hex digits; together with the seconds
		// they keep two uploads of the same name apart.
		String id = UUID.randomUUID().toString().substring(0, 8);
		// Example: "C:\logs\gc.log" uploaded at 09:05:07 ends in "--gc.log--9-5-7-" plus the
		// eight-character id, from which extractFileNameWithOutSuffix gets "gc.log" back.
		return dir + File.separator + NAME_DELIMITER + extractFileName(originalFilePath) + NAME_DELIMITER + now.get(Calendar.HOUR_OF_DAY)
				+ "-" + now.get(Calendar.MINUTE) + "-" + now.get(Calendar.SECOND) + "-" + id;
	}

	/**
	 * Gzips an uploaded file to filePath + ".gz" and removes the original. readFileContents reads
	 * the result as before.
	 * @return the archived path; the given path when the file is missing, already compressed or
	 *         cannot be archived.
	 */
	public static String archiveFile(String filePath) {
		if (filePath == null || !new File(filePath).isFile()) {
			return filePath;
		}
		// Declared outside the try so the catch can remove a partly written .gz.
		File gzFile = new File(filePath + GZ_SUFFIX);
		try {
			// An already gzipped or zipped upload is kept as it is rather than wrapped again.
			if (isCompressed(new File(filePath))) {
				return filePath;
			}
			// Closing the stream writes the gzip trailer and must finish before the original is
			// deleted; any failure up to and including the delete removes the .gz and leaves the
			// original.
			try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gzFile))) {
				Files.copy(Path.of(filePath), out);
			}
			Files.delete(Path.of(filePath));
			return gzFile.getPath();
		} catch (Exception e) {
			s_logger.error("Failed to archive " + filePath + ": " + ExceptionUtil.getDetails(e));
			gzFile.delete();
			return filePath;
		}
	}

	/**
	 * @return the last part of a path, after the last '/' or '\'.
	 */
	public static String extractFileName(String filePath) {
		if (filePath == null) {
			return null;
		}
		// lastIndexOf gives -1 when there is no separator, so the whole text is returned;
		// "a/b\c.txt" gives "c.txt" and a trailing separator gives an empty name.
		int index = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
		return filePath.substring(index + 1);
	}

	/**
	 * @return the original name inside a generated file name ("--gc.log--10-2-3-x" gives
	 *         "gc.log"); other names as they are.
	 */
	public static String extractFileNameWithOutSuffix(String filePath) {
		String fileName = extractFileName(filePath);
		if (fileName == null) {
			return null;
		}
		// The first and last delimiters bound the name, so one containing "--" survives:
		// "--a--b.log--9-5-7-x" gives "a--b.log".
		int start = fileName.indexOf(NAME_DELIMITER);
		int end = fileName.lastIndexOf(NAME_DELIMITER);
		// A single delimiter leaves start equal to end, so "--gc.log" comes back unchanged.
		if (start < 0 || end <= start) {
			return fileName;
		}
		return fileName.substring(start + NAME_DELIMITER_LEN, end);
	}

	/**
	 * Creates the folder and its parents when missing.
	 */
	public static void createDirectory(String dirPath) {
		File dir = new File(dirPath);
		// isDirectory is tested first because mkdirs returns false for a folder that already
		// exists; failures are logged, not thrown.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			s_logger.error("Failed to create directory: " + dirPath);
		}
	}

	/**
	 * @return uploadDir/subFolder/fileName, where a graph image is kept on local disk.
	 */
	public static String generateGraphImageEnterpriseFilePath(String fileName, String subFolder) {
		return getUploadDir() + File.separator + subFolder + File.separator + fileName;
	}

	/**
	 * Deletes a file, or a folder with all it holds. Failures are logged.
	 */
	public static void delete(String path) {
		if (path != null) {
			delete(new File[] { new File(path) });
		}
	}

	/**
	 * Deletes each file or folder. Nulls are skipped; failures are logged.
	 */
	public static void delete(File[] files) {
		if (files == null) {
			return;
		}
		for (File file : files) {
			try {
				if (file != null && file.exists()) {
					// forceDelete removes a folder's contents recursively; an error on one entry
					// is logged and the loop goes on with the rest.
					FileUtils.forceDelete(file);
				}
			} catch (Exception e) {
				s_logger.error("Failed to delete " + file + ": " + ExceptionUtil.getDetails(e));
			}
		}
	}

	/**
	 * Moves (renames) a file, replacing the target.
	 */
	public static void moveFile(String sourcePath, String targetPath) throws IOException {
		Files.move(Path.of(sourcePath), Path.of(targetPath), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Zips the files that exist among the paths into target.
	 */
	public static void compressFiles(String targetPath, List<String> filePaths) throws IOException {
		List<File> files = new ArrayList<>();
		for (String filePath : filePaths) {
			// isFile drops nulls, missing paths and folders, so only plain files reach the zip and
			// a missing input does not fail it.
			if (filePath != null && new File(filePath).isFile()) {
				files.add(new File(filePath));
			}
		}
		CompressUtil.zipFile(files.toArray(new File[0]), new File(targetPath));
	}

	/**
	 * Unzips a zip file into zipFilePath + "-folder".
	 */
	public static void decompressFile(String zipFilePath) throws IOException {
		unzip(new File(zipFilePath), new File(zipFilePath + FOLDER_SUFFIX));
	}

	/**
	 * Unzips a zip file into a folder.
	 * @return the first file taken out, or null when the zip is broken or holds no file.
	 */
	public static File decompressZipFileAlone(String dirPath, String zipFilePath) {
		try {
			List<File> files = unzip(new File(zipFilePath), new File(dirPath));
			// The first file is the first file entry in the zip's stored order; directory entries
			// never enter the list.
			return files.isEmpty() ? null : files.get(0);
		} catch (Exception e) {
			// Any failure, including an entry refused for leaving the folder, gives null; files
			// extracted before it stay on disk.
			s_logger.error("Failed to decompress " + zipFilePath + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private static List<File> unzip(File zipFile, File dir) throws IOException {
		List<File> files = new ArrayList<>();
		// The canonical root lets the containment check below compare real paths.
		Path root = dir.getCanonicalFile().toPath();
		try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// normalize folds "..", so an entry named "../x" lands outside root and is
				// refused, as is an absolute name, which resolve returns unchanged; one bad entry
				// aborts the whole unzip.
				Path target = root.resolve(entry.getName()).normalize();
				if (!target.startsWith(root)) {
					throw new IOException("Zip entry outside the folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
					continue;
				}
				Files.createDirectories(target.getParent());
				// Files.copy reads only to the end of the current entry and leaves the zip stream
				// open for getNextEntry; a repeated name overwrites the earlier file.
				Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
				files.add(target.toFile());
			}
		}
		return files;
	}

	/**
	 * Adds the absolute path of every file under the folder (or the file itself) to result.
	 */
	public static void listFilesRecursively(String path, List<String> result) {
		File file = new File(path);
		if (file.isFile()) {
			result.add(file.getAbsolutePath());
			return;
		}
		// listFiles gives null for a missing path or unreadable folder, which adds nothing;
		// children come in whatever order the file system gives.
		File[] children = file.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			listFilesRecursively(child.getPath(), result);
		}
	}

	/**
	 * Writes the text to the file as UTF-8, replacing it, and creates missing folders.
	 */
	public static void writeReport(String filePath, String content) throws IOException {
		Path path = Path.of(filePath);
		if (path.getParent() != null) {
			Files.createDirectories(path.getParent());
		}
		// writeString creates or truncates the file; null content leaves an empty file.
		Files.writeString(path, content == null ? "" : content, StandardCharsets.UTF_8);
	}

	/**
	 * Writes the lines to the file as UTF-8, replacing it, and creates missing folders.
	 */
	public static void writeReport(String filePath, List<String> lines) throws IOException {
		write(filePath, lines, StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * Appends the lines to the file, creating it (and its folders) when missing. Failures are
	 * logged.
	 */
	public static void writeOrAppend(String filePath, List<String> lines) {
		try {
			write(filePath, lines, StandardOpenOption.APPEND);
		} catch (Exception e) {
			s_logger.error("Failed to write to " + filePath + ": " + ExceptionUtil.getDetails(e));
		}
	}

	private static void write(String filePath, List<String> lines, StandardOpenOption mode) throws IOException {
		Path path = Path.of(filePath);
		if (path.getParent() != null) {
			Files.createDirectories(path.getParent());
		}
		// CREATE with TRUNCATE_EXISTING replaces the file and CREATE with APPEND extends it; each
		// line is followed by the platform line separator.
		Files.write(path, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
	}

	/**
	 * @return the properties of uploadDir/saml.xml (XML properties format), or null when the file
	 *         is missing or cannot be read.
	 */
	public static Properties loadSamlProperties() {
		if (getUploadDir() == null) {
			return null;
		}
		File samlFile = new File(getUploadDir(), SAML_FILE);
		if (!samlFile.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(samlFile)) {
			Properties properties = new Properties();
			// loadFromXML expects the java.util.Properties XML format; other content throws, is
			// logged and gives null.
			properties.loadFromXML(in);
			return properties;
		} catch (Exception e) {
			s_logger.error("Failed to load " + samlFile + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
