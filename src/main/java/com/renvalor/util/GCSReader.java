/*
 * Implements StorageReader's read, list and delete operations on Google Cloud Storage. Every
 * method goes through storage(), a lazily built client held in a static field and shared with
 * GCSWriter, so the configuration it was built from holds for the life of the process.
 */
package com.renvalor.util;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.NoCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.Storage.BlobListOption;
import com.google.cloud.storage.StorageOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * StorageReader's jobs on Google Cloud Storage, through Google's client. Object names use "/" as
 * the folder separator, as the S3 keys do.
 */
public class GCSReader extends StorageReader {

	private final static Logger s_logger = LogManager.getLogger(GCSReader.class);

	private static Storage s_storage;

	/**
	 * @return the lines of the object; a gzip or zip object is unpacked first.
	 */
	@Override
	public List<String> readStorageFileContents(String bucket, String path) throws IOException {
		// The whole object is loaded into memory before readLines sees it.
		return readLines(new ByteArrayInputStream(storage().readAllBytes(BlobId.of(bucket, path))));
	}

	@Override
	public InputStream getStorageInputStream(String bucket, String path) {
		// Data is fetched as the stream is read; the caller must close the stream, which closes
		// the channel.
		return Channels.newInputStream(storage().reader(BlobId.of(bucket, path)));
	}

	@Override
	public boolean doesObjectExist(String bucket, String path) {
		// The client's get returns null rather than throwing when no object has that name.
		return storage().get(BlobId.of(bucket, path)) != null;
	}

	/**
	 * @return every object name that starts with the prefix, at any depth.
	 */
	@Override
	public List<String> listings(String bucket, String prefix) {
		List<String> names = new ArrayList<>();
		// iterateAll follows every result page; a null prefix becomes "", which lists the whole
		// bucket.
		for (Blob blob : storage().list(bucket, BlobListOption.prefix(prefix == null ? "" : prefix)).iterateAll()) {
			names.add(blob.getName());
		}
		return names;
	}

	/**
	 * @return the entries directly inside the folder: sub-folders (ending in "/") and then files.
	 */
	@Override
	public List<String> listingsFirstLevel(String bucket, String folder) {
		String prefix = asFolder(folder);
		List<String> folders = new ArrayList<>();
		List<String> files = new ArrayList<>();
		// currentDirectory makes the client return deeper names collapsed into one prefix entry,
		// flagged by isDirectory, instead of every object below.
		for (Blob blob : storage().list(bucket, BlobListOption.prefix(prefix), BlobListOption.currentDirectory()).iterateAll()) {
			if (blob.isDirectory()) {
				folders.add(blob.getName());
			}
			else if (!blob.getName().equals(prefix)) {
				files.add(blob.getName());
			}
		}
		folders.addAll(files);
		return folders;
	}

	/**
	 * Deletes the object and, when the path names a folder, every object under it.
	 */
	@Override
	public void deleteFile(String bucket, String path) {
		// Objects under the path taken as a folder are gathered first, then the path itself unless
		// it ends in SEP; a name with no object is passed over by the client without an error.
		List<String> names = listings(bucket, asFolder(path));
		if (!path.endsWith(SEP)) {
			names.add(path);
		}
		Storage storage = storage();
		for (String name : names) {
			storage.delete(BlobId.of(bucket, name));
		}
		s_logger.info("Deleted " + names.size() + " object(s) at " + bucket + SEP + path);
	}

	/**
	 * @return the client: on the configured host without credentials (a local server), otherwise on
	 *         Google with the configured service account, else the default credentials.
	 */
	static synchronized Storage storage() {
		// Synchronized lazy creation gives one client per process; if build throws, the field
		// stays null and the next call tries again.
		if (s_storage == null) {
			s_storage = build();
		}
		return s_storage;
	}

	private static Storage build() {
		StorageOptions.Builder builder = StorageOptions.newBuilder();
		if (StringUtil.isValid(StorageConfigurations.gcsProjectId())) {
			builder.setProjectId(StorageConfigurations.gcsProjectId());
		}
		String host = StorageConfigurations.endPointURL();
		if (StringUtil.isValid(host)) {
			s_logger.info("GCS client on host " + host);
			// A configured host is taken as a local server, so no credentials are sent and the
			// service account below is not used.
			builder.setHost(host).setCredentials(NoCredentials.getInstance());
		}
		else if (StringUtil.isValid(StorageConfigurations.gcsAccountId()) && StringUtil.isValid(StorageConfigurations.secreteKey())) {
			try {
				// fromPkcs8 receives no client id, the account id as client email, secreteKey as
				// the PKCS#8 private key and accessKey as the key id; if parsing fails the builder
				// has no explicit credentials and the client uses the default ones.
				builder.setCredentials(ServiceAccountCredentials.fromPkcs8(null, StorageConfigurations.gcsAccountId(),
						StorageConfigurations.secreteKey(), StorageConfigurations.accessKey(), null));
			}
			catch (IOException e) {
				s_logger.error("Invalid GCS service account key, using the default credentials: " + ExceptionUtil.getDetails(e));
			}
		}
		return builder.build().getService();
	}
}
