/*
 * Carries out the storage decision for one heap dump. It first makes sure a compressed copy exists
 * and removes the uncompressed dump. It then uploads the compressed dump, the JSON and the Eclipse
 * file as HDFilesStorageStatus directs, and deletes local copies marked for deletion, keeping any
 * whose upload failed. It runs through doWork as a RunnableJob, or through a direct call to
 * execute as HDStorageManager does. Every exception is caught and logged, so a failure silently
 * stops the remaining steps.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.CompressUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.UserErrorUtil;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDStorageThread extends RunnableJob {

	public static final Logger s_logger = LogManager.getLogger(HDStorageThread.class);
	
	/**
	 * Bucket and metadata are fixed at construction, one instance per dump.
	 */
	private String bucketName;
	private HDMetaData metaData;

	public HDStorageThread(String bucketName, HDMetaData metaData) {
		this.bucketName = bucketName;
		this.metaData = metaData;
	}

	@Override
	public Object doWork() {
		execute();
		return Boolean.TRUE;
	}

	public void execute() {
		try {
			// This reuses the status cached on metaData when HDStorageManager already computed it.
			HDFilesStorageStatus hdStorageStatus = HDStorageManager.computeHDFilesRemoteStatus(metaData);
			s_logger.info("HD Files storage Status: " + metaData);

			// Compression is skipped when the compressed file already exists, so a rerun does not
			// zip again.
			if( ! new File(metaData.getLocalCompressedFilePath()).exists() )
				CompressUtil.zipFile(metaData.getLocalFilePath(), metaData.getLocalCompressedFilePath());

			// The raw dump is deleted only after zipping succeeds; if zipping throws, the catch
			// below skips this and the raw file stays. From here on, only the compressed file
			// represents the dump.
			if( new File(metaData.getLocalFilePath()).exists() )
				FileUtil.delete(metaData.getLocalFilePath());

			// Uploads come before deletions so the local files still exist. A file whose upload
			// failed is kept.
			boolean jsonUploadFailed = false;
			// When the JSON path is null the upload is skipped and jsonUploadFailed stays false,
			// so the delete step below still runs.
			if( hdStorageStatus.getStoreHDJSONRemotely() == RemoteStoragePosition.UPLOAD && metaData.getLocalJSONFilePath() != null ) {
				StorageWriter storageWriter = StorageUtil.getWriter();
				boolean isRemoteUploaded = storageWriter.upload(bucketName, metaData.getS3JSONFilePath(), new File(metaData.getLocalJSONFilePath()));
				jsonUploadFailed = ! isRemoteUploaded;
				if( isRemoteUploaded ) {
					UserErrorUtil.s_logger.info("Bucket: " + bucketName + ", uploaded: " + metaData.getLocalJSONFilePath() + ", to remote location: " + metaData.getS3JSONFilePath() );
				}
			}

			boolean hdFileUploadFailed = false;
			if( hdStorageStatus.getStoreHDFileRemotely() == RemoteStoragePosition.UPLOAD ) {
				StorageWriter storageWriter = StorageUtil.getWriter();
				boolean isRemoteUploaded = storageWriter.upload(bucketName, metaData.getS3CompressedFilePath(), new File(metaData.getLocalCompressedFilePath()));
				hdFileUploadFailed = ! isRemoteUploaded;
				if( isRemoteUploaded ) {
					UserErrorUtil.s_logger.info("Bucket: " + bucketName + ", uploaded: " + metaData.getLocalCompressedFilePath() + " to S3 location: " + metaData.getS3CompressedFilePath() );
				}
			}
			
			boolean eclipseUploadFailed = false;
			if( hdStorageStatus.getStoreEclipseFileRemotely() == RemoteStoragePosition.UPLOAD && metaData.getLocalEclipseFilePath()!=null) {
				StorageWriter storageWriter = StorageUtil.getWriter();
				boolean isRemoteUploaded = storageWriter.upload(bucketName, metaData.getS3EclipseFilePath(), new File(metaData.getLocalEclipseFilePath()));
				eclipseUploadFailed = ! isRemoteUploaded;
				if( isRemoteUploaded ) {
					UserErrorUtil.s_logger.info("Bucket: " + bucketName + ", uploaded: " + metaData.getLocalEclipseFilePath() + " to S3 location: " + metaData.getS3EclipseFilePath() );
				}
			}

			// A file is kept only when its upload was attempted and returned false. When no upload
			// was requested the flag stays false and DELETE still applies; in the free-edition
			// case, for example, the compressed dump is deleted without ever being uploaded.
			if( hdStorageStatus.getStoreHDJSONLocally() == LocalStoragePosition.DELETE && ! jsonUploadFailed ) {
				s_logger.info("Deleting local HD Json file");
				FileUtil.delete(metaData.getLocalJSONFilePath());
			}

			if( hdStorageStatus.getStoreHDFileLocally() == LocalStoragePosition.DELETE && ! hdFileUploadFailed ) {
				deleteHDLocalFiles(metaData);
			}

			if( hdStorageStatus.getStoreEclipseFileLocally() == LocalStoragePosition.DELETE && ! eclipseUploadFailed ) {
				deleteEclipseLocalFiles(metaData);
			}

		} catch (Exception e) {
			s_logger.error("Failed to upload & delete: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * This deletes the compressed file and then the raw file, which execute has normally already
	 * removed. The null checks allow metadata that lacks a path, and failures propagate to the
	 * caller.
	 */
	public static void deleteHDLocalFiles(HDMetaData metaData) throws Exception {
		s_logger.info("Deleting local HD files");
		if( metaData.getLocalCompressedFilePath() != null )
			FileUtil.delete(metaData.getLocalCompressedFilePath());

		if( metaData.getLocalFilePath() != null )
			FileUtil.delete(metaData.getLocalFilePath());
	}
	
	/**
	 * Failures propagate to the caller; inside execute they end in its catch and log line.
	 */
	public static void deleteEclipseLocalFiles(HDMetaData metaData) throws Exception {
		s_logger.info("Deleting Eclipse Zip files");
		if( metaData.getLocalEclipseFilePath() != null )
			FileUtil.delete(metaData.getLocalEclipseFilePath());
	}
}
