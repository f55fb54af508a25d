/*
 * Implements the StorageHandler contract on the local filesystem, with paths built from the
 * platform separator and root directories taken from FileUtil. One instance is created when the
 * class loads and handed out by getInstance; it holds no per-instance state. Reads and writes
 * delegate to FileUtil, leaf directories come from a depth-first walk of real directories, and
 * filterFiles turns the names returned by FileFilter into full paths.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileFilter;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalDiskHandler implements StorageHandler {
	private static final Logger s_logger = LogManager.getLogger(LocalDiskHandler.class);

	public static final String ENTITY = "entity";
	public static final String Date = "Date:";

	/**
	 * Set once in the static initializer, so getInstance never returns null.
	 */
	private static LocalDiskHandler s_singleton;

	public static final String YC_PUBLIC = "yc-public";
	public static final String NULL = "null";
	public static final String HYPHEN = "-";

	//
	// Forbid Instantiation ...
	//
	private LocalDiskHandler() {
	}
	
	static {
		s_singleton = new LocalDiskHandler();
	}
	
	public static LocalDiskHandler getInstance() {
		return s_singleton;
	}

	@Override
	public String defaultOU() {
		String licenseFileOU = YCRemoteCaptureServlet.getLicenseeName();
		if (StringUtil.isValid(licenseFileOU)) {
			return licenseFileOU;
		}

		File ycrashDir = new File(ycRootDir());

		// File.listFiles gives no fixed order, so when several directories qualify, the one
		// returned can vary.
		File[] childFiles = ycrashDir.listFiles();
		for (File childFile: childFiles) {
			// Unlike the bucket handlers, these are whole-name checks, and only the null check
			// ignores case.
			if (childFile.isDirectory() && !childFile.getName().equals(ENTITY) && !childFile.getName().equalsIgnoreCase(NULL) && !childFile.getName().equals(YC_PUBLIC)) {
				return childFile.getName();
			}
		}

		return licenseFileOU;
	}

	@Override
	public void getLeafDirectories(String parentDirString, List<String> allDirs) {
		try {
			List<File> allDirsInFileFormat = new ArrayList<>();
			// File objects are collected first and then converted to absolute paths, so the output
			// is absolute even for a relative parentDirString. A failure during the walk leaves
			// allDirs unchanged.
			getLeafDirectories(new File(parentDirString), allDirsInFileFormat);

			for (File file: allDirsInFileFormat) {
				allDirs.add(file.getAbsolutePath());
			}
		}
		catch (Exception e) {
			s_logger.error("Failed to get Leaf Directories: " + parentDirString + ", " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Walks depth-first in pre-order. Non-directories end the recursion, a directory with no
	 * subdirectories is recorded, and every child is visited. Example: a root holding a/b/file and
	 * an empty c gives b and c in listing order, while root and a are skipped because they have
	 * subdirectories. Empty directories count as leaves here, unlike in the bucket filter.
	 */
	protected static void getLeafDirectories(File parentDir, List<File> allDirs) {
		if (!parentDir.isDirectory()) {
			return;
		}

		if (isLeafDirectory(parentDir)) {
			allDirs.add(parentDir);
		}

		File[] childFiles = parentDir.listFiles();
		for (File childFile : childFiles) {
			getLeafDirectories(childFile, allDirs);
		}
	}

	/**
	 * True when no child is a directory, which includes a directory with no children.
	 */
	private static boolean isLeafDirectory(File parentDir) {
		File[] childFiles = parentDir.listFiles();
		for (File childFile : childFiles) {
			if (childFile.isDirectory()) {
				return Boolean.FALSE;
			}
		}

		return Boolean.TRUE;
	}

	@Override
	public List<String> read(String storagePath) {
		try {
			// A missing file is logged and reported as null, the same result as a failed read.
			if (!new File(storagePath).exists()) {
				s_logger.error(storagePath + " doesn't exist!");
				return null;
			}

			return FileUtil.readFileContents(storagePath);
		}
		catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	@Override
	public void create(String storagePath, List<String> content) {
		try {
			FileUtil.writeReport(storagePath, content);
		}
		catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public String separator() {
		return File.separator;
	}

	@Override
	public String ycRootDir() {
		return FileUtil.getYcrashDir();
	}

	@Override
	public String m3RootDir() {
		return FileUtil.getM3Dir();
	}

	@Override
	public boolean doesFileExist(String filePath) {
		return new File(filePath).exists();
	}

	@Override
	public boolean doesFolderExist(String folderPath) {
		// File.exists is true for regular files too, so a file path also passes as a folder.
		return doesFileExist(folderPath);
	}

	@Override
	public void createOrAppend(String storagePath, List<String> content) {
		// There is no try/catch here, unlike in create, so whatever FileUtil does on failure
		// applies directly.
		FileUtil.writeOrAppend(storagePath, content);
	}

	@Override
	public void delete(String storagePath) {
		FileUtil.delete(storagePath);
	}

	@Override
	public void listFilesRecursively(String storagePath, List<String> result) {
		FileUtil.listFilesRecursively(storagePath, result);
	}

	@Override
	public List<String> filterFiles(String parentDir, String filterToken) {
		String[] fileNames = FileFilter.filterFiles(parentDir, filterToken);
		if (fileNames == null) {
			return null;
		}

		// Adds a separator only when it is absent: /data/x with the name a.txt gives
		// /data/x/a.txt, and /data/x/ gives the same.
		parentDir = parentDir.endsWith(separator()) ? parentDir : parentDir + separator();
		List<String> completeFilePaths = new ArrayList<>(fileNames.length);
		for (String fileName: fileNames) {
			completeFilePaths.add(parentDir + fileName);
		}
		return completeFilePaths;
	}

	@Override
	public List<String> filterFilesByPrefix(String parentDir, String filterToken) {
		// Uses the same matching as filterFiles; how the token matches is decided by FileFilter.
		return filterFiles(parentDir, filterToken);
	}
}
