/*
 * Finds and groups files in a directory. mostRecentFile lists entries, optionally through a
 * FilenameFilter, and keeps the one with the largest lastModified; mostRecent(dir, token) wraps it
 * with SimpleFileNameFilter and returns the path. compressSampeTypeFiles zips every entry whose
 * lower-cased name contains the DataType text. validZipFile steps back through numbered files
 * until one decompresses. Failures are logged and reported as null.
 */
package com.renvalor.util;

import com.renvalor.entity.DataType;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility to do file filtering
 *
 */
public class FileFilter {

    private static final Logger s_logger = LogManager.getLogger(FileFilter.class);

    /**
     * Returns the most recently modified file
     * @param inputDir
     * @return
     */
    public static File mostRecent(String inputDir) {

        return mostRecentFile(inputDir, null);

    }

    /**
     * Returns the most recently modified file after doing filtering based on the FilenameFilter
     * @param inputDir
     * @return
     */
    public static File mostRecentFile(String inputDir, FilenameFilter filter) {

        File dirPath = null;

        try {
            File inputDirFile = new File(inputDir);

            String[] childDirs = null;

            if(filter != null) {
                childDirs = inputDirFile.list(filter);
            }
            else {
                childDirs = inputDirFile.list();
            }

            // Starting at 0 with a strict comparison means an entry whose lastModified is 0 is
            // never chosen. When several entries share the latest time, the first one listed wins.
            long recentlyCreatedDirTimestamp = 0;

            for(String childDir : childDirs) {
                File childFileDir = new File(inputDir + File.separator + childDir);

                if(recentlyCreatedDirTimestamp < childFileDir.lastModified()) {
                    recentlyCreatedDirTimestamp = childFileDir.lastModified();
                    dirPath = childFileDir;
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to compute mostRecent: " + ExceptionUtil.getDetails(e));
        }

        // Null when no entry qualifies or listing failed.
        return dirPath;
    }

    public static String mostRecent(String dirPath, String fileToken) {

        try {

            if(!StringUtil.isValid(dirPath) || !StringUtil.isValid(fileToken)) return null;

            File dir = new File(dirPath);

            if(!dir.exists()) return null;

            FilenameFilter nameFilter = new SimpleFileNameFilter(fileToken);

            File filteredFilePath = mostRecentFile(dir.getAbsolutePath(), nameFilter);

            // When nothing matches, filteredFilePath is null. The resulting exception is caught
            // below, so the method returns null.
            return filteredFilePath.getAbsolutePath();
        } catch (Exception e) {
            s_logger.error("Failed to do file filtering: " + ExceptionUtil.getDetails(e));
        }

        return null;

    }

    public static String[] filterFiles(String parentDir, String filterToken) {

        try {
            File inputDirFile = new File(parentDir);

            FilenameFilter filter = new SimpleFileNameFilter(filterToken);

            // File.list returns null when parentDir is not a readable directory.
            return inputDirFile.list(filter);

        } catch (Exception e) {
            s_logger.error("Failed to do file filterFiles: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    public static String compressSampeTypeFiles(String dirPath, DataType token) {

        try {

            File file = new File(dirPath);

            if(!file.exists() || !file.isDirectory()) return null;

            FilenameFilter nameFilter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {

                    // Only the file name is lower-cased, so the match is case-insensitive only
                    // when the token's text is itself lower case.
                    String lowercaseName = name.toLowerCase();

                    return lowercaseName.contains(token.getText()) ? Boolean.TRUE : Boolean.FALSE;

                }
            };

            String[] matchingFileNames = file.list(nameFilter);

            if(matchingFileNames == null || matchingFileNames.length == 0) return null;

            File[] toCompressFiles = new File[matchingFileNames.length];

            int counter = 0;

            for(String matchingFileName : matchingFileNames) {
                toCompressFiles[counter++] = new File(dirPath + File.separator + matchingFileName);
            }

            // The archive is written into the same directory and named after the token's string
            // form plus ".zip".
            File targetFile = new File(dirPath + File.separator + token + ".zip");

            CompressUtil.zipFile(toCompressFiles, targetFile);

            return targetFile.getAbsolutePath();

        } catch (Exception e) {
            s_logger.error("Failed to compress same type files: " + ExceptionUtil.getDetails(e));
        }

        return null;

    }

    public static File validZipFile(String filePath) {
        // Each candidate is unpacked into its own path plus "-folder". If that fails,
        // selectPreviousFile supplies the next older numbered file and the method recurses. The
        // walk stops at the first file that decompresses, or at the first missing file.
        String decompressedFolder = filePath + "-folder";
        File decompressedFile = FileUtil.decompressZipFileAlone(decompressedFolder, filePath);

        if(decompressedFile != null) return decompressedFile;

        String previousFile = selectPreviousFile(filePath);

        if(previousFile != null) return validZipFile(previousFile);

        return null;
    }

    public static String selectPreviousFile(String filePath) {
        try {
            String filePathPrefix = StringParserUtil.ploughBeforeLastIndex(filePath, ".", 1);
            String counter = StringParserUtil.ploughFromLast(filePath, ".", 1);
            // A suffix that is not an integer makes Integer.valueOf throw. The exception is logged
            // and null is returned, which ends validZipFile's walk.
            int countValue = Integer.valueOf(counter);
            countValue--;

            File previousFile = new File(filePathPrefix + "." + countValue);

            if(!previousFile.exists()) return null;

            return previousFile.getAbsolutePath();

        } catch (Exception e) {
            s_logger.error("Failed to compute getPreviousFile: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }
}
