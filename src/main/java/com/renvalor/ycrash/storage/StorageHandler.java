package com.renvalor.ycrash.storage;

import java.util.List;

/**
 * Storage operations shared by the S3, GCS and local-disk handlers. Paths are joined with
 * separator(). Cloud handlers take bucket keys; the local handler takes file system paths.
 */
public interface StorageHandler {
    String separator();
    String ycRootDir();
    String m3RootDir();
    boolean doesFileExist(String filePath);
    boolean doesFolderExist(String folderPath);
    void getLeafDirectories(String parentDir, List<String> allDirs);
    String defaultOU();

    /*
     ** When the storagePath contains a single file
     */
    List<String> read(String storagePath);

    /*
     ** When the storagePath contains a directory which could have directories within
     */
    void listFilesRecursively(String storagePath, List<String> result);

    List<String> filterFiles(String parentDir, String filterToken);
    List<String> filterFilesByPrefix(String parentDir, String filterToken);

    // Write apis
    void create(String storagePath, List<String> content);
    void createOrAppend(String storagePath, List<String> content);
    void delete(String storagePath);
}
