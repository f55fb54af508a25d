package com.renvalor.util;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes objects to a bucket in S3 (or an S3-compatible server), encrypted at rest with AES256
 * like the browser upload form. GCSWriter does the same on Google Cloud Storage. Failures are
 * logged and answered with false.
 */
public class StorageWriter {

	private final static Logger s_logger = LogManager.getLogger(StorageWriter.class);

	/**
	 * @return true when the file was stored under the key.
	 */
	public boolean upload(String bucket, String key, File file) {
		try {
			PutObjectRequest request = new PutObjectRequest(bucket, key, file).withMetadata(metadata(null));
			S3ClientFactory.withEndPointURL().putObject(request);
			return Boolean.TRUE;
		}
		catch (Exception e) {
			s_logger.error("Failed to upload " + file + " to " + bucket + "/" + key + ": " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * @return true when the stream's content was stored under the key; the stream is closed.
	 */
	public boolean upload(String bucket, String key, InputStream stream) {
		return upload(bucket, key, stream, null);
	}

	/**
	 * @param contentType the object's content type, or null for the default
	 * @return true when the stream's content was stored under the key; the stream is closed.
	 */
	public boolean upload(String bucket, String key, InputStream stream, String contentType) {
		try (InputStream in = stream) {
			byte[] content = IOUtils.toByteArray(in);
			ObjectMetadata metadata = metadata(contentType);
			metadata.setContentLength(content.length);
			S3ClientFactory.withEndPointURL().putObject(bucket, key, new ByteArrayInputStream(content), metadata);
			return Boolean.TRUE;
		}
		catch (Exception e) {
			s_logger.error("Failed to upload to " + bucket + "/" + key + ": " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	private static ObjectMetadata metadata(String contentType) {
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
		if (StringUtil.isValid(contentType)) {
			metadata.setContentType(contentType);
		}
		return metadata;
	}
}
