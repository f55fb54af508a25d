/*
 * Stores local files and streams as Google Cloud Storage objects through the client from
 * GCSReader.storage(), reporting success as a boolean; an existing object of the same name is
 * replaced.
 */
package com.renvalor.util;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;

import java.io.File;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * StorageWriter's jobs on Google Cloud Storage (encrypted at rest by Google). Failures are logged
 * and answered with false.
 */
public class GCSWriter extends StorageWriter {

	private final static Logger s_logger = LogManager.getLogger(GCSWriter.class);

	/**
	 * @return true when the file was stored under the path.
	 */
	@Override
	public boolean upload(String bucket, String path, File file) {
		try {
			// createFrom streams the file from disk, so its size is not held in memory.
			GCSReader.storage().createFrom(BlobInfo.newBuilder(BlobId.of(bucket, path)).build(), file.toPath());
			return Boolean.TRUE;
		}
		catch (Exception e) {
			s_logger.error("Failed to upload " + file + " to GCS " + bucket + "/" + path + ": " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * @return true when the stream's content was stored under the path; the stream is closed.
	 */
	@Override
	public boolean upload(String bucket, String path, InputStream stream) {
		return upload(bucket, path, stream, null);
	}

	/**
	 * @param contentType the object's content type, or null for the default
	 * @return true when the stream's content was stored under the path; the stream is closed.
	 */
	@Override
	public boolean upload(String bucket, String path, InputStream stream, String contentType) {
		// The stream is closed here on success and failure alike, so callers must not reuse it.
		try (InputStream in = stream) {
			BlobInfo.Builder info = BlobInfo.newBuilder(BlobId.of(bucket, path));
			// A null or blank type leaves the content type unset, so the service's default
			// applies.
			if (StringUtil.isValid(contentType)) {
				info.setContentType(contentType);
			}
			// readAllBytes buffers the whole stream in memory before the single create call.
			GCSReader.storage().create(info.build(), in.readAllBytes());
			return Boolean.TRUE;
		}
		catch (Exception e) {
			s_logger.error("Failed to upload to GCS " + bucket + "/" + path + ": " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
}
