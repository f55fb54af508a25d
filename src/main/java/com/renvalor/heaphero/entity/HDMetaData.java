/*
 * Tracks the file paths that belong to one heap dump: the local dump file, its .zip copy, the JSON
 * result, an Eclipse file and Eclipse report files, plus a remote (s3) path for each of the four
 * main files and a storage-status object. The request-based constructor derives the local paths
 * from the dump path and then fills the remote paths by trying three strategies in turn, stopping
 * at the first that reports success: a WhereWhenWho record from the local disk, the StoreMan
 * directory for the request, and finally StorageUtil defaults. displayName derives a name from the
 * stored paths and falls back to n/a.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDMetaData
{
    private final static Logger s_logger = LogManager.getLogger(HDMetaData.class);

    private String localFilePath;
    private String localJSONFilePath;
    private String localCompressedFilePath;
    private String localEclipseFilePath;
    private String s3FilePath;
    private String s3JSONFilePath;
    private String s3CompressedFilePath;
    private String s3EclipseFilePath;
    /**
     * Holds an HDFilesStorageStatus despite the field name, and is set only through its setter.
     */
    private HDFilesStorageStatus hdFilesRemoteStatus;
    /**
     * The three Eclipse report paths are set only through setters; within this class they are read
     * only by their getters and toString.
     */
    private String localEclipseLeakSuspectsFilePath;
    private String localEclipseTopComponentsFilePath;
    private String localEclipseSystemOverviewFilePath;

    public final static String JSON_EXTENSION = ".json";
    /**
     * Equals 5, the length of ".json", and is used to strip that extension in displayName.
     */
    public final static int JSON_EXTENSION_LEN = JSON_EXTENSION.length();
    /**
     * Returned by displayName when no usable path is set or when name extraction throws.
     */
    public final static String DEFAULT_FILE_NAME = "n/a";

    public HDMetaData()
    {

    }

    /**
     * A local path that StringUtil.isValid rejects makes the constructor return at once, leaving
     * every field null. Otherwise the zip and JSON paths are chained absolute paths: for example,
     * /data/d1/heap.hprof gives /data/d1/heap.hprof.zip and then /data/d1/heap.hprof.zip.json.
     */
    public HDMetaData(String localFilePath, HttpServletRequest request)
    {
        if (StringUtil.isValid(localFilePath) == Boolean.FALSE)
            return;
        this.localFilePath = localFilePath;
        this.localCompressedFilePath = new File(localFilePath).getAbsolutePath() + ".zip";
        this.localJSONFilePath = new File(this.localCompressedFilePath).getAbsolutePath() + JSON_EXTENSION;
        // remote paths: try WWW first, then StoreMan, then defaults
        boolean isSuccess = initS3PathsFromWWW(request);
        if (isSuccess)
        {
            s_logger.info("initialized remote storage paths successfullly from WWW");
            return;
        }
        // Reached only when the WWW strategy returned false, either because no record was
        // generated or because an exception was caught.
        isSuccess = initS3PathsFromStoreMan(request);
        if (isSuccess)
        {
            s_logger.info("initialized remote storage paths successfullly from StoreMan");
            return;
        }
        // Last fallback; its boolean result is not checked here.
        initS3PathsDefault();
        s_logger.info("initialized remote storage paths successfullly from defaults");
    }

    /**
     * Sets only the compressed, local and remote dump paths; the JSON, Eclipse and other remote
     * paths stay null, so displayName works from localFilePath alone.
     */
    public HDMetaData(String compressedFilePath, String localFilePath, String s3FilePath)
    {
        this.localCompressedFilePath = compressedFilePath;
        this.s3FilePath = s3FilePath;
        this.localFilePath = localFilePath;
    }

    /**
     * Generates a WhereWhenWho record for the local dump's parent directory, turns it into a
     * remote RCA storage directory through StoreMan, and delegates to initS3PathsFromStoreDir. It
     * returns false when no record is generated or on any exception, including a null
     * localFilePath, which makes the File constructor throw.
     */
    public boolean initS3PathsFromWWW(HttpServletRequest request)
    {
        try
        {
            String storageLocalDir = new File(this.localFilePath).getParent();
            WhereWhenWho www = StoreMan.getLocalDisk().generateWWW(storageLocalDir, false);
            if (www == null)
                return Boolean.FALSE;
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storageRemoteDir = storeMan.computeStorageDir(www, Workflow.RCA, false, false);
            return initS3PathsFromStoreDir(storageRemoteDir);
        }
        catch (Exception e)
        {
            s_logger.error("Failed to compute initS3PathsFromWWW: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Builds each remote path from its local path with StorageUtil.buildS3FilePath. The fields are
     * assigned one after another, so if a later call throws, the earlier remote paths keep their
     * new values while the method returns false.
     */
    public boolean initS3PathsDefault()
    {
        try
        {
            this.s3FilePath = StorageUtil.buildS3FilePath(this.localFilePath);
            this.s3JSONFilePath = StorageUtil.buildS3FilePath(this.localJSONFilePath);
            this.s3CompressedFilePath = StorageUtil.buildS3FilePath(this.localCompressedFilePath);
            // localEclipseFilePath is still null when this runs from the request constructor,
            // since nothing there sets it.
            this.s3EclipseFilePath = StorageUtil.buildS3FilePath(this.localEclipseFilePath);
            return Boolean.TRUE;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to compute initS3PathsDefault: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Asks StoreMan for the RCA storage directory of the request itself rather than of a
     * WhereWhenWho record, then applies it the same way; any exception yields false.
     */
    public boolean initS3PathsFromStoreMan(HttpServletRequest request)
    {
        try
        {
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storageRemoteDir = storeMan.computeStorageDir(request, Workflow.RCA);
            return initS3PathsFromStoreDir(storageRemoteDir);
        }
        catch (Exception e)
        {
            s_logger.error("Failed to compute initS3PathsFromStoreMan: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Appends each local file name directly to the directory text with no separator added, so the
     * directory must already end in one: for example, rca/d1/ and heap.hprof.zip give
     * rca/d1/heap.hprof.zip. A null directory returns false, while a null local path throws from
     * the File constructor.
     */
    public boolean initS3PathsFromStoreDir(StringBuilder storageRemoteDir)
    {
        if (storageRemoteDir == null)
            return Boolean.FALSE;
        this.s3FilePath = storageRemoteDir + new File(this.localFilePath).getName();
        this.s3JSONFilePath = storageRemoteDir + new File(this.localJSONFilePath).getName();
        this.s3CompressedFilePath = storageRemoteDir + new File(this.localCompressedFilePath).getName();
        // The Eclipse remote path is recomputed only when one was already set; otherwise it stays
        // null.
        this.s3EclipseFilePath = this.s3EclipseFilePath != null ? storageRemoteDir + new File(this.localEclipseFilePath).getName() : null;
        return Boolean.TRUE;
    }

    /**
     * Prefers the local dump file name, then the JSON file name. A name containing "--" is first
     * passed to ParserUtil.plough with that delimiter. Any exception yields n/a instead of
     * propagating.
     */
    public String displayName()
    {
        try
        {
            if (StringUtil.isValid(localFilePath) == Boolean.TRUE)
            {
                String fileName = new File(localFilePath).getName();
                return (fileName.contains("--") == Boolean.TRUE) ? ParserUtil.plough(fileName, "--", FileUtil.NAME_DELIMITER_LEN) : fileName;
            }
            if (StringUtil.isValid(localJSONFilePath) == Boolean.TRUE)
            {
                String fileName = new File(localJSONFilePath).getName();
                String jsonFileName = (fileName.contains("--") == Boolean.TRUE) ? ParserUtil.plough(fileName, "--", FileUtil.NAME_DELIMITER_LEN) : fileName;
                // Only the JSON branch removes an extension, via ploughBeforeLastIndex; the
                // dump-file branch changes the name only through the "--" handling.
                return ParserUtil.ploughBeforeLastIndex(jsonFileName, JSON_EXTENSION, JSON_EXTENSION_LEN);
            }
            return DEFAULT_FILE_NAME;
        }
        catch (Exception e)
        {
            s_logger.error("Failed to compute oriignal file name: " + ExceptionUtil.getDetails(e));
            return DEFAULT_FILE_NAME;
        }
    }

    @Override
    public String toString()
    {
        return "HDMetaData [localFilePath=" + localFilePath + ", localJSONFilePath=" + localJSONFilePath + ", localCompressedFilePath=" + localCompressedFilePath
                + ", localEclipseFilePath=" + localEclipseFilePath + ", s3FilePath=" + s3FilePath + ", s3JSONFilePath=" + s3JSONFilePath + ", s3CompressedFilePath="
                + s3CompressedFilePath + ", s3EclipseFilePath=" + s3EclipseFilePath + ", hdFilesRemoteStatus=" + hdFilesRemoteStatus + ", localEclipseLeakSuspectsFilePath="
                + localEclipseLeakSuspectsFilePath + ", localEclipseTopComponentsFilePath=" + localEclipseTopComponentsFilePath + ", localEclipseSystemOverviewFilePath="
                + localEclipseSystemOverviewFilePath + "]";
    }

    public String getLocalCompressedFilePath()
    {
        return localCompressedFilePath;
    }

    public void setLocalCompressedFilePath(String compressedFilePath)
    {
        this.localCompressedFilePath = compressedFilePath;
    }

    public String getS3FilePath()
    {
        return s3FilePath;
    }

    public void setS3FilePath(String s3FilePath)
    {
        this.s3FilePath = s3FilePath;
    }

    public String getLocalFilePath()
    {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath)
    {
        this.localFilePath = localFilePath;
    }

    public String getS3JSONFilePath()
    {
        return s3JSONFilePath;
    }

    public void setS3JSONFilePath(String s3jsonFilePath)
    {
        this.s3JSONFilePath = s3jsonFilePath;
    }

    public String getLocalJSONFilePath()
    {
        return localJSONFilePath;
    }

    public void setLocalJSONFilePath(String localJSONFilePath)
    {
        this.localJSONFilePath = localJSONFilePath;
    }

    public String getS3CompressedFilePath()
    {
        return s3CompressedFilePath;
    }

    public void setS3CompressedFilePath(String s3CompressedFilePath)
    {
        this.s3CompressedFilePath = s3CompressedFilePath;
    }

    public HDFilesStorageStatus getHdFilesRemoteStatus()
    {
        return hdFilesRemoteStatus;
    }

    public void setHdFilesRemoteStatus(HDFilesStorageStatus hdFilesRemoteStatus)
    {
        this.hdFilesRemoteStatus = hdFilesRemoteStatus;
    }

    public String getLocalEclipseLeakSuspectsFilePath()
    {
        return localEclipseLeakSuspectsFilePath;
    }

    public void setLocalEclipseLeakSuspectsFilePath(String localEclipseLeakSuspectsFilePath)
    {
        this.localEclipseLeakSuspectsFilePath = localEclipseLeakSuspectsFilePath;
    }

    public String getLocalEclipseTopComponentsFilePath()
    {
        return localEclipseTopComponentsFilePath;
    }

    public void setLocalEclipseTopComponentsFilePath(String localEclipseTopComponentsFilePath)
    {
        this.localEclipseTopComponentsFilePath = localEclipseTopComponentsFilePath;
    }

    public String getLocalEclipseFilePath()
    {
        return localEclipseFilePath;
    }

    public void setLocalEclipseFilePath(String localEclipseFilePath)
    {
        this.localEclipseFilePath = localEclipseFilePath;
    }

    public String getS3EclipseFilePath()
    {
        return s3EclipseFilePath;
    }

    public void setS3EclipseFilePath(String s3EclipseFilePath)
    {
        this.s3EclipseFilePath = s3EclipseFilePath;
    }

    public String getLocalEclipseSystemOverviewFilePath()
    {
        return localEclipseSystemOverviewFilePath;
    }

    public void setLocalEclipseSystemOverviewFilePath(String localEclipseSystemOverviewFilePath)
    {
        this.localEclipseSystemOverviewFilePath = localEclipseSystemOverviewFilePath;
    }

}
