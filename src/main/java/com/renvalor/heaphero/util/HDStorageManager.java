/*
 * Decides where a heap dump's artifacts are kept after analysis and starts the job that acts on
 * that decision. Three JVM system-property flags are read lazily and cached in public static
 * Boolean fields; the reset methods clear them so the next read recomputes.
 * computeHDFilesRemoteStatus combines these flags with edition and storage configuration into an
 * HDFilesStorageStatus and caches it on the metadata. uploadAndCleanup resolves the bucket and
 * runs HDStorageThread, either inline or on a new thread.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.api.YCReceiverServletHeap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDStorageManager {

	/**
	 * A null value means not yet computed; isUploadDisabled fills it on first use.
	 */
	public static Boolean isUploadDisabled = null;

	public static final Logger s_logger = LogManager.getLogger(HDStorageManager.class);

	public static final String S3_UPLOAD_DISABLED_PROPERTY = "s3UploadDisabled";

	public static boolean isUploadDisabled() {
		if( isUploadDisabled == null )
			computeUploadDisabled();

		return isUploadDisabled;
	}

	public static void resetUploadDisabled() {
		isUploadDisabled = null;
	}

	/**
	 * Only the property's presence is checked, so any value, including "false" or an empty one,
	 * counts as disabled.
	 */
	public static void computeUploadDisabled() {
		if( System.getProperty(S3_UPLOAD_DISABLED_PROPERTY) == null )
			isUploadDisabled = Boolean.FALSE;
		else
			isUploadDisabled = Boolean.TRUE;
	}


	public static Boolean downloadMATFile = null;
	
	public static final String DOWNLOAD_MAT_FILE = "downloadMATFile";

	
	public static boolean isDownloadMATFile() {
		if( downloadMATFile == null )
			computeSaveMATFile();

		return downloadMATFile;
	}

	/**
	 * Unlike the upload flag, this value is parsed: Boolean.valueOf yields true only for "true" in
	 * any case, so "yes" yields false. Any exception, such as a SecurityException from
	 * getProperty, falls back to false.
	 */
	public static void computeSaveMATFile() {
		try{
			if( System.getProperty("downloadMATFile") == null )
				downloadMATFile = Boolean.FALSE;
			else
				downloadMATFile = Boolean.valueOf(System.getProperty("downloadMATFile"));
		}catch(Exception e){
			downloadMATFile = Boolean.FALSE;
			s_logger.error("Failed to computeSaveMATFile: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void resetSaveMATFile() {
		downloadMATFile = null;
	}
	
	
	public static Boolean autoDeleteHD = null;

	public static final String AUTO_DELETE_HD = "autoDeleteHD";

	public static boolean isAutoDeleteHD() {
		if( autoDeleteHD == null )
			computeAutoDeleteHD();

		return autoDeleteHD;
	}

	/**
	 * Same parsing and fallback as computeSaveMATFile: only a case-insensitive "true" enables
	 * auto-deletion.
	 */
	public static void computeAutoDeleteHD() {
		try{
			if( System.getProperty(AUTO_DELETE_HD) == null )
				autoDeleteHD = Boolean.FALSE;
			else
				autoDeleteHD = Boolean.valueOf(System.getProperty(AUTO_DELETE_HD));

		}catch(Exception e){
			autoDeleteHD = Boolean.FALSE;
			s_logger.error("Failed to computeAutoDeleteHD: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void resetAutoDeleteHD() {
		autoDeleteHD = null;
	}

	
	public static HDFilesStorageStatus computeHDFilesRemoteStatus(HDMetaData metaData) {

		// The status is computed once per metadata object. Later calls, including the one in
		// HDStorageThread, reuse it, so flag changes made after the first call do not affect that
		// dump.
		if(metaData!=null && metaData.getHdFilesRemoteStatus()!=null) {
			s_logger.info("Returning precomputed remote storage status");
			return metaData.getHdFilesRemoteStatus();
		}
		
		
		HDFilesStorageStatus rs = null;
		try {
			// Branch order matters. The disabled flag wins over everything. A free edition with
			// storage configured, outside receiver and dashboard instances, uploads only the JSON.
			// Any other configured storage uploads both. With no storage, both files are kept
			// locally.
			if(isUploadDisabled()) {
				s_logger.info("Upload Flag is configured, thus disabling uploading");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, 
																			RemoteStoragePosition.NO_UPLOAD, 
																			LocalStoragePosition.SAVE, 
																			LocalStoragePosition.SAVE);
			}else if( AppOffering.isFree() && StorageConfigurations.isStorageConfigured() && 
						!CloudUtil.isReceiverInstance() && !CloudUtil.isDashboardInstance()) {
				s_logger.info("PE, thus raw HD will not be uploaded, only json file will be uploaded");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, 
																			RemoteStoragePosition.UPLOAD, 
																			LocalStoragePosition.DELETE,
																			LocalStoragePosition.DELETE );
			} else if( StorageConfigurations.isStorageConfigured() ) {
				s_logger.info("Remote configuration present, thus HD and JSON will be uploaded");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, 
																			RemoteStoragePosition.UPLOAD, 
																			LocalStoragePosition.DELETE, 
																			LocalStoragePosition.DELETE);
			} else {
				s_logger.info("Uploading is not allowed");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, 
																			RemoteStoragePosition.NO_UPLOAD,
																			LocalStoragePosition.SAVE,
																			LocalStoragePosition.SAVE );
			}
		}catch(Exception e) {

			// On an exception rs stays null, the finally block skips the overrides, and null is
			// stored on metaData, so the next call recomputes instead of reusing a result.
			s_logger.error("Failed computeHDFilesRemoteStatus: " + ExceptionUtil.getDetails(e) );

		}finally {
			if( rs != null ) {
				// autoDeleteHD overrides whichever branch ran: the dump is deleted locally and
				// never uploaded, while the JSON settings are left as they were.
				if( isAutoDeleteHD() ) {   //overriding behavior if autoDeleteHD is set to TRUE
					rs.setStoreHDFileLocally(LocalStoragePosition.DELETE);
					rs.setStoreHDFileRemotely(RemoteStoragePosition.NO_UPLOAD);
				}
				// The Eclipse file is either dropped entirely or copies the HD file settings after
				// the autoDelete override, so this step must come after it. Example: storage
				// configured, autoDelete true and downloadMATFile true give the Eclipse file
				// NO_UPLOAD and DELETE.
				if( !isDownloadMATFile() ) { 
					rs.setStoreEclipseFileRemotely(RemoteStoragePosition.NO_UPLOAD);
					rs.setStoreEclipseFileLocally(LocalStoragePosition.DELETE);
				}else {
					rs.setStoreEclipseFileRemotely(rs.getStoreHDFileRemotely());
					rs.setStoreEclipseFileLocally(rs.getStoreHDFileLocally());
				}
			}
		}
		
		if(metaData!=null)
			metaData.setHdFilesRemoteStatus(rs);
		
		return rs;
	}

	public static void uploadAndCleanup(HDMetaData metaData, HttpServletRequest request) {
		// The bucket is chosen per application and per organisation taken from the request.
		String bucketName = S3FormBuilder.getBucketName(App.HEAP_HERO, CloudUtil.getOrg(request) );
		uploadAndCleanup(bucketName, metaData, request);
	}



	private static void uploadAndCleanup(String bucket, HDMetaData metaData, HttpServletRequest request) {
		try{
			HDStorageThread storageThread = new HDStorageThread(bucket, metaData);
			// Tests and synchronous receiver calls run the job on the calling thread, so the files
			// are handled before this returns. Otherwise a new thread is started and not joined,
			// and the caller returns before the upload finishes.
			if( TContext.isTest() || YCReceiverServletHeap.isSynchCall(request) ) {
				storageThread.execute();
			} else {
				UserErrorUtil.s_logger.info("uploaded to S3 started: " + metaData.getLocalFilePath() );
				Thread thread = new Thread(storageThread);
				thread.start();
			}

		} catch(Exception e){
			// This only catches failures while creating or starting the job; errors inside the job
			// are logged by HDStorageThread.execute itself.
			UserErrorUtil.s_logger.error("Failed to upload file to S3. Failed to delete file: " + ExceptionUtil.getDetails(e));
		}
	}

}
