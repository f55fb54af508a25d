/*
 * Implements the StorageHandler contract on a Google Cloud Storage bucket whose name
 * S3FormBuilder.getBucketName derives from App.YC and the org given to the constructor. Existence
 * checks, listings, reads, uploads and deletes create a fresh GCSReader or GCSWriter per call,
 * while filterFiles and filterFilesByPrefix use the shared reader from StorageUtil. The separator,
 * root directories, line joining and leaf-directory filtering come from AWSS3Handler, so keys have
 * the same layout as in the S3 store. Writes replace whole objects, and createOrAppend reads the
 * old lines and uploads them again with the new ones added.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.entity.Org;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GCSReader;
import com.renvalor.util.GCSWriter;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;
import com.renvalor.ycrash.util.YCS3FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSHandler extends YCS3FormBuilder implements StorageHandler {
    public static final Logger s_logger = LogManager.getLogger(GCSHandler.class);

    /**
     * Used only to pick the bucket name.
     */
    private Org org;

    public GCSHandler(Org org) {
        this.org = org;
    }

    @Override
    public String separator() {
        // Shared with the S3 handler so that both stores build the same key layout.
        return AWSS3Handler.SEP;
    }

    @Override
    public String ycRootDir() {
        return AWSS3Handler.ROOT_DIR;
    }

    @Override
    public String m3RootDir() {
        return AWSS3Handler.M3_DIR;
    }

    @Override
    public boolean doesFileExist(String filePath) {
        GCSReader gcsReader = new GCSReader();
        return gcsReader.doesObjectExist(S3FormBuilder.getBucketName(App.YC, org), filePath);
    }

    @Override
    public boolean doesFolderExist(String folderPath) {
        GCSReader gcsReader = new GCSReader();
        // A folder counts as present when the listing under its path returns at least one entry; a
        // null listing counts as absent.
        List<String> listings = gcsReader.listings(S3FormBuilder.getBucketName(App.YC, this.org), folderPath);
        return listings != null && listings.size() > 0;
    }

    @Override
    public void getLeafDirectories(String parentDir, List<String> allDirs) {
        GCSReader gcsReader = new GCSReader();
        List<String> listings = gcsReader.listings(S3FormBuilder.getBucketName(App.YC, this.org), parentDir);

        // This is the same file-key based filter as the S3 handler: a directory is reported only
        // when a file sits in it and no other derived directory contains it. A null result means
        // nothing was found or the filter failed.
        List<String> leafDirectories = AWSS3Handler.filterLeafDirectories(listings);
        if (leafDirectories != null) {
            allDirs.addAll(leafDirectories);
        }
    }

    @Override
    public String defaultOU() {
        GCSReader gcsReader = new GCSReader();

        // The licensee name wins, and storage is listed only when that name is not valid.
        String licenseFileOU = YCRemoteCaptureServlet.getLicenseeName();
        if (StringUtil.isValid(licenseFileOU)) {
            return licenseFileOU;
        }

        List<String> listings = gcsReader.listingsFirstLevel(S3FormBuilder.getBucketName(App.YC, this.org), AWSS3Handler.ROOT_DIR);
        for (String listing: listings) {
            // These are substring tests, so any first-level entry containing entity, null or
            // yc-public is skipped.
            if ( listing.contains("entity") || listing.contains("null") || listing.contains("yc-public")) {
                continue;
            }

            // Takes the last non-empty path segment, because split drops trailing empty strings:
            // ycrash/acme/ yields acme.
            String[] pathElements = listing.split("/");
            return pathElements[pathElements.length-1];
        }

        // When no entry is usable, this returns the licensee value that failed validation.
        return licenseFileOU;
    }

    @Override
    public List<String> read(String storagePath) {
        try {
            GCSReader gcsReader = new GCSReader();
            return gcsReader.readStorageFileContents(S3FormBuilder.getBucketName(App.YC, this.org), storagePath);
        }
        catch (Exception e) {
            s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    @Override
    public List<String> filterFiles(String parentDir, String filterToken) {
        try {
            // Unlike most calls here, this goes through the shared StorageUtil reader; a failure
            // yields null after logging.
            StorageReader reader = StorageUtil.getReader();
            return reader.listingFiles(S3FormBuilder.getBucketName(App.YC, org), parentDir, filterToken);
        }
        catch (Exception e) {
            s_logger.error("Failed to filter files in GCS - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    @Override
    public void create(String storagePath, List<String> content) {
        try {
            String oneLine = AWSS3Handler.oneLine(content);
            // The whole content is built in memory and encoded with the platform default charset
            // before upload.
            InputStream is = new ByteArrayInputStream(oneLine.getBytes());

            GCSWriter gcsWriter = new GCSWriter();
            gcsWriter.upload(S3FormBuilder.getBucketName(App.YC, org), storagePath, is);
        }
        catch (Exception e) {
            s_logger.error("Failed to upload file to GCS bucket - " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createOrAppend(String storagePath, List<String> content) {
        try {
            List<String> contentInStorage = read(storagePath);
            // An existing object that cannot be read is left alone, so it is not overwritten with
            // only the new lines.
            if (contentInStorage == null && doesFileExist(storagePath)) {
                s_logger.error("Existing file could not be read, leaving it unchanged - " + storagePath);
                return;
            }

            // When the object is absent or empty, the new lines alone are written.
            if (contentInStorage == null || contentInStorage.size() == 0) {
                create(storagePath, content);
                return;
            }

            // Appending means rewriting: the old lines followed by the new ones are uploaded as
            // one object.
            contentInStorage.addAll(content);
            create(storagePath, contentInStorage);
        }
        catch (Exception e) {
            s_logger.error("Failed to upload file to GCS bucket - " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void delete(String storagePath) {
        try {
            GCSReader gcsReader = new GCSReader();
            gcsReader.deleteFile(S3FormBuilder.getBucketName(App.YC, org), storagePath);
        }
        catch (Exception e) {
            s_logger.error("Failed to delete file from GCS bucket - " + ExceptionUtil.getDetails(e));
        }
    }

    public void crashRecord(String ou, String de, String app, String timestampMetaData, Boolean isCreate) {

    }

    @Override
    public List<String> filterFilesByPrefix(String parentDir, String filterToken) {
        StorageReader reader = StorageUtil.getReader();
        // Prefix matching is done by the shared reader's listFromPrefixOnly. Unlike filterFiles
        // there is no catch here, so exceptions reach the caller.
        return reader.listFromPrefixOnly(S3FormBuilder.getBucketName(App.YC, org), parentDir, filterToken);
    }

    @Override
    public void listFilesRecursively(String s3PrefixKey, List<String> listings) {
        // Always throws, so recursive listing is not offered for this store.
        throw new UnsupportedOperationException();
    }
}
