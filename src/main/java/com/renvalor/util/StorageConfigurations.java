/*
 * Loads the remote storage settings from a JSON file once and answers questions about them.
 * settings() reads and caches the file on first use, and every accessor goes through it, so all
 * accessors see the same snapshot. A missing or unreadable file leaves null, which each accessor
 * turns into null, false or a default. type() decides between S3 and GCS, and isS3Endpoint tells
 * Amazon's own S3 hosts from other servers.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.renvalor.framework.entity.Storage;

import java.io.File;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The remote storage settings, read from "storage.json" in the upload folder (-DuploadDir) once, at
 * first use: a change takes a restart. Without that file nothing is configured and the application
 * keeps its files on local disk.
 *
 * <pre>
 * {"type": "s3", "endPointURL": "http://127.0.0.1:9000", "region": "us-east-1",
 *  "accessKey": "...", "secretKey": "...", "bucketName": "...",
 *  "gcsType": "service_account", "gcsProjectId": "...", "gcsAccountId": "..."}
 * </pre>
 * "type" is "s3" (the default) or "gcs". For GCS, "gcsAccountId" is the service account's e-mail,
 * "secretKey" its PKCS#8 private key and "accessKey" the key's id.
 */
public class StorageConfigurations {

	private final static Logger s_logger = LogManager.getLogger(StorageConfigurations.class);

	public static final String FILE_NAME = "storage.json";

	public static final String TYPE_S3 = "s3";

	public static final String TYPE_GCS = "gcs";

	public static final String DEFAULT_REGION = "us-east-1";

	/** The file's fields: those of framework.entity.Storage plus the keys and the bucket. */
	static class Settings extends Storage {
		/**
		 * Gson fills the inherited fields as well, so type, region, endpoint and the GCS fields
		 * come from the same JSON object and are read through the parent's getters.
		 */
		private String accessKey;
		private String secretKey;
		private String bucketName;
	}

	private static Settings s_settings;

	/**
	 * This flag is kept apart from s_settings so that a null result is cached too; a missing or
	 * broken file is not retried on later calls.
	 */
	private static boolean s_loaded = false;

	/**
	 * @return the settings read from storage.json at first use, or null when there is none.
	 */
	static synchronized Settings settings() {
		if (!s_loaded) {
			s_settings = load();
			s_loaded = true;
		}
		return s_settings;
	}

	private static Settings load() {
		// Without -DuploadDir there is nowhere to look, and nothing is logged.
		String uploadDir = System.getProperty("uploadDir");
		if (!StringUtil.isValid(uploadDir)) {
			return null;
		}
		File file = new File(uploadDir, FILE_NAME);
		if (!file.isFile()) {
			s_logger.info("No storage configuration in " + file.getAbsolutePath() + ", files stay on local disk");
			return null;
		}
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			Settings settings = new Gson().fromJson(reader, Settings.class);
			// Gson returns null for an empty file, which is logged as an error and treated as
			// unconfigured.
			if (settings == null) {
				s_logger.error("Storage configuration is empty: " + file.getAbsolutePath());
				return null;
			}
			s_logger.info("Storage configuration loaded: type " + type(settings) + ", bucket " + settings.bucketName);
			return settings;
		}
		catch (Exception e) {
			// Malformed JSON or an IO error also leaves storage unconfigured until a restart,
			// because settings() marks the file loaded whatever the outcome.
			s_logger.error("Failed to read storage configuration " + file.getAbsolutePath() + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private static String type(Settings settings) {
		// The value is trimmed and lower-cased, so " GCS " counts as gcs and a missing type counts
		// as s3. Any other value, such as "azure", makes both isS3Configured and isGCSConfigured
		// false while isStorageConfigured stays true.
		return StringUtil.isValid(settings.getType()) ? settings.getType().trim().toLowerCase() : TYPE_S3;
	}

	/**
	 * @return true when a storage configuration file was read.
	 */
	public static boolean isStorageConfigured() {
		return settings() != null;
	}

	/**
	 * @return true when the configured storage is S3 or S3-compatible.
	 */
	public static boolean isS3Configured() {
		Settings settings = settings();
		return settings != null && TYPE_S3.equals(type(settings));
	}

	/**
	 * @return true when the configured storage is Google Cloud Storage.
	 */
	public static boolean isGCSConfigured() {
		Settings settings = settings();
		return settings != null && TYPE_GCS.equals(type(settings));
	}

	public static String accessKey() {
		Settings settings = settings();
		// The keys are returned as written and untrimmed, unlike the region and the endpoint.
		return settings == null ? null : settings.accessKey;
	}

	public static String secreteKey() {
		Settings settings = settings();
		return settings == null ? null : settings.secretKey;
	}

	/**
	 * @return the configured region, else us-east-1.
	 */
	public static String region() {
		Settings settings = settings();
		// A blank region in the file also falls back to the default, not only a missing file.
		return settings != null && StringUtil.isValid(settings.getRegion()) ? settings.getRegion().trim() : DEFAULT_REGION;
	}

	public static String bucketName() {
		Settings settings = settings();
		return settings == null ? null : settings.bucketName;
	}

	/**
	 * @return the configured endpoint (an S3-compatible server or a GCS host), else null.
	 */
	public static String endPointURL() {
		Settings settings = settings();
		return settings != null && StringUtil.isValid(settings.getEndPointURL()) ? settings.getEndPointURL().trim() : null;
	}

	public static String gcsProjectId() {
		Settings settings = settings();
		return settings == null ? null : settings.getGcsProjectId();
	}

	public static String gcsAccountId() {
		Settings settings = settings();
		return settings == null ? null : settings.getGcsAccountId();
	}

	/**
	 * @return true when the URL is Amazon's own S3 (or no URL is given, so Amazon's is used), false
	 *         for any other S3-compatible server.
	 */
	public static boolean isS3Endpoint(String url) {
		if (!StringUtil.isValid(url)) {
			return true;
		}
		try {
			String text = url.trim();
			String host = new URI(text.contains("://") ? text : "https://" + text).getHost();
			if (host == null) {
				// getHost is null when the authority is not a valid host name, such as one with an
				// underscore, and such a URL counts as not Amazon.
				return false;
			}
			host = host.toLowerCase();
			// The exact match and the leading dot keep a host such as notamazonaws.com from
			// counting. Hosts ending in .amazonaws.com.cn count as Amazon too.
			return host.equals("amazonaws.com") || host.endsWith(".amazonaws.com") || host.endsWith(".amazonaws.com.cn");
		}
		catch (Exception e) {
			s_logger.error("Invalid endpoint URL: " + url + ", " + ExceptionUtil.getDetails(e));
			return false;
		}
	}
}
