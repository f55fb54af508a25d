/*
 * Implements the StorageHandler contract on an S3 bucket whose name S3FormBuilder.getBucketName
 * derives from App.YC and the org given to the constructor; each storage call looks that name up
 * again. Reads, listings, deletes and uploads go through the shared reader and writer from
 * StorageUtil, while the folder check calls S3ClientFactory directly. Writes replace a whole
 * object: create joins the lines with oneLine and uploads them, and createOrAppend first reads the
 * old lines and then rewrites them with the new ones added. The static leaf-directory filter and
 * oneLine are also reused by GCSHandler.
 */
package com.renvalor.ycrash.storage;

import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.renvalor.entity.Org;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;
import com.renvalor.ycrash.util.YCS3FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSS3Handler extends YCS3FormBuilder implements StorageHandler {
    public static final Logger s_logger = LogManager.getLogger(AWSS3Handler.class);
    public static final String SEP = "/";
    /**
     * Length of the key separator, passed with it to StringParserUtil when directories are derived
     * from file keys.
     */
    public static final int SEP_LEN = SEP.length();
    /**
     * Used only to pick the bucket name, and fixed for the life of the handler.
     */
    private Org org;
    /**
     * Keys are relative to the bucket, so the root is a bare key prefix rather than a filesystem
     * path.
     */
    public static final String ROOT_DIR = "ycrash";
    public static final String M3_DIR = "ycrash-m3";

    public AWSS3Handler(Org org) {
        this.org = org;
    }

    @Override
    public String separator() {
        return SEP;
    }

    @Override
    public String ycRootDir() {
        return ROOT_DIR;
    }

    @Override
    public String m3RootDir() {
        return M3_DIR;
    }

    @Override
    public boolean doesFileExist(String filePath) {
        StorageReader reader = StorageUtil.getReader();
        return reader.doesObjectExist(S3FormBuilder.getBucketName(App.YC, this.org), filePath);
    }

    @Override
    public boolean doesFolderExist(String folderPath) {
        // listObjectsV2 with a bucket and prefix matches any key that starts with folderPath, so
        // ycrash/ab also counts as present when only ycrash/abc/x exists; one key in the result is
        // enough.
        ListObjectsV2Result result = S3ClientFactory.withEndPointURL()
                .listObjectsV2(S3FormBuilder.getBucketName(App.YC, this.org), folderPath);

        return result.getKeyCount() > 0;
    }

    @Override
    public void getLeafDirectories(String parentDir, List<String> allDirs) {
        StorageReader reader = StorageUtil.getReader();
        List<String> listings = reader.listings(S3FormBuilder.getBucketName(App.YC, this.org), parentDir);

        // A null result means empty input or a failure inside the filter, and allDirs is then left
        // unchanged.
        List<String> leafDirectories = filterLeafDirectories(listings);
        if (leafDirectories != null) {
            allDirs.addAll(leafDirectories);
        }
    }

    /**
     * Works only from file keys. Entries ending with the separator are dropped, each remaining key
     * is reduced to its directory, and a directory is kept when no other distinct directory
     * contains it as a substring. Example: files ycrash/o/1/a, ycrash/o/1/2/b and ycrash/o/1/2/c
     * give directories ycrash/o/1, ycrash/o/1/2 and ycrash/o/1/2. The first is inside the second
     * and is dropped, and ycrash/o/1/2 is kept once. Returns null on null or empty input, or on
     * any exception.
     */
    protected static List<String> filterLeafDirectories(List<String> listings) {
        try {
            if (listings == null || listings.size() == 0) {
                return null;
            }

            List<String> files = new ArrayList<>(listings.size());
            Iterator<String> iterator = listings.iterator();
            while (iterator.hasNext()) {
                String listing = iterator.next();

                // Keys ending with the separator carry no file, so a folder that holds only such
                // keys never appears as a directory at all.
                if (!listing.endsWith(SEP)) {
                    files.add(listing);
                }
            }

            List<String> leafDirectories = new ArrayList<>(files.size());

            List<String> directories = extractDirectories(files);
            iterator = directories.iterator();
            while (iterator.hasNext()) {
                String dir = iterator.next();
                // A directory is compared with every other distinct entry and never with itself.
                // Equal entries are added only once, so each directory appears once.
                List<String> others = new ArrayList<>(directories);
                others.removeIf(d -> d.equals(dir));

                // The contains check keeps duplicates out. isPathPresent returns false for an
                // empty others list, so a directory that is the only distinct one is always kept.
                if (!leafDirectories.contains(dir) && !isPathPresent(dir, others)) {
                    leafDirectories.add(dir);
                }
            }

            return leafDirectories;
        }
        catch (Exception e) {
            s_logger.error("Failed to filter leaf directories: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

    private static List<String> extractDirectories(List<String> files) {
        List<String> directories = new ArrayList<>(files.size());
        for (String file: files) {
            directories.add(StringParserUtil.ploughTillLastIndex(file, SEP, SEP_LEN));
        }
        return directories;
    }

    /**
     * This is a substring match, not a prefix or path-segment match. It returns false for a null
     * or empty list, or when StringUtil.isValid rejects aListing.
     */
    private static boolean isPathPresent(String aListing, List<String> listings) {
        if (listings == null || listings.size() == 0 || !StringUtil.isValid(aListing)) {
            return Boolean.FALSE;
        }

        for (String listing: listings) {
            if (listing.contains(aListing)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    @Override
    public String defaultOU() {
        // A licensee name from YCRemoteCaptureServlet wins over anything found in storage.
        String licenseFileOU = YCRemoteCaptureServlet.getLicenseeName();
        if (StringUtil.isValid(licenseFileOU)) {
            return licenseFileOU;
        }

        StorageReader reader = StorageUtil.getReader();
        // Falls back to the first listing directly under the root that is not skipped below. The
        // tests are substring tests, so any name containing entity, null or yc-public is passed
        // over.
        List<String> listings = reader.listingsFirstLevel(S3FormBuilder.getBucketName(App.YC, this.org), ROOT_DIR);
        for (String listing: listings) {
            if ( listing.contains("entity") || listing.contains("null") || listing.contains("yc-public")) {
                continue;
            }

            // String.split drops trailing empty strings, so ycrash/acme/ gives ycrash and acme,
            // and the method returns acme.
            String[] pathElements = listing.split("/");
            return pathElements[pathElements.length-1];
        }

        // When nothing usable is found, this returns the licensee value that failed the validity
        // check above.
        return licenseFileOU;
    }

    @Override
    public List<String> read(String storagePath) {
        try {
            StorageReader reader = StorageUtil.getReader();
            return reader.readStorageFileContents(S3FormBuilder.getBucketName(App.YC, this.org), storagePath);
        }
        catch (Exception e) {
            s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Adds a newline after each line, except lines that are exactly a newline, which are copied as
     * they are. Example: ["a", "\n", "b"] becomes "a\n\nb\n".
     */
    public static String oneLine(List<String> content) {
        StringBuilder builder = new StringBuilder();
        for (String oneLine: content) {
            builder.append(oneLine);
            if (oneLine.length() == 1 && oneLine.equals("\n")) {
                continue;
            }

            builder.append("\n");
        }

        return builder.toString();
    }

    @Override
    public void create(String storagePath, List<String> content) {
        try {
            String oneLine = oneLine(content);
            // getBytes uses the platform default charset, so how non-ASCII text is stored depends
            // on the JVM settings.
            InputStream is = new ByteArrayInputStream(oneLine.getBytes());

            StorageWriter storageWriter = StorageUtil.getWriter();
            storageWriter.upload(S3FormBuilder.getBucketName(App.YC, this.org), storagePath, is);
        }
        catch (Exception e) {
            // Failures are logged and not thrown, so callers get no signal about whether the
            // upload happened.
            s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void createOrAppend(String storagePath, List<String> newContent) {
        try {
            List<String> contentInStorage = read(storagePath);

            // A null read for an object that exists means the read failed. Returning here keeps
            // the existing content from being replaced by only the new lines.
            if (contentInStorage == null && doesFileExist(storagePath)) {
                s_logger.error("Failed to read existing content: " + storagePath);
                return;
            }

            // When the object is missing or empty, the new lines alone become its content.
            if (contentInStorage == null || contentInStorage.size() == 0) {
                create(storagePath, newContent);
                return;
            }

            // The list returned by read is extended in place, and the whole object is uploaded
            // again with the old lines first.
            contentInStorage.addAll(newContent);
            create(storagePath, contentInStorage);
        }
        catch (Exception e) {
            s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void delete(String storagePath) {
        try {
            StorageReader reader = StorageUtil.getReader();
            // Deletion goes through the reader object, not the writer.
            reader.deleteFile(S3FormBuilder.getBucketName(App.YC, this.org), storagePath);
        }
        catch (Exception e) {
            s_logger.error("Failed to delete: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public List<String> filterFiles(String parentDir, String filterToken) {
        StorageReader reader = StorageUtil.getReader();
        return reader.listingFiles(S3FormBuilder.getBucketName(App.YC, this.org), parentDir, filterToken);
    }

    @Override
    public List<String> filterFilesByPrefix(String parentDir, String filterToken) {
        StorageReader reader = StorageUtil.getReader();
        return reader.listFromPrefixOnly(S3FormBuilder.getBucketName(App.YC, this.org), parentDir, filterToken);
    }

    @Override
    public void listFilesRecursively(String s3PrefixKey, List<String> listings) {
        // Always throws, so recursive listing is not available through this handler.
        throw new UnsupportedOperationException();
    }
}
