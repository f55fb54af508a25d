/*
 * Reads, lists and deletes objects in an S3 bucket through the client shared by S3ClientFactory.
 * The listing methods page through ListObjectsV2 with continuation tokens until a result is no
 * longer truncated. listingsFirstLevel uses "/" as delimiter to split direct files from
 * sub-folders, and listingFiles and deleteFile build on these listings. readLines checks the first
 * two bytes to unpack gzip or zip content before splitting it into UTF-8 lines. client() is the
 * one place the client is obtained.
 */
package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads objects of a bucket in S3 (or an S3-compatible server). Keys use "/" as the folder
 * separator. GCSReader does the same jobs on Google Cloud Storage. Failures of the server are
 * thrown to the caller.
 */
public class StorageReader {

	private final static Logger s_logger = LogManager.getLogger(StorageReader.class);

	public static final String SEP = "/";

	/**
	 * A single DeleteObjects request accepts at most 1000 keys, so larger deletions are split into
	 * batches of this size.
	 */
	private static final int DELETE_BATCH = 1000;

	/**
	 * @return the lines of the object; a gzip or zip object is unpacked first (every file of a zip,
	 *         one after the other).
	 */
	public List<String> readStorageFileContents(String bucket, String key) throws IOException {
		// Try-with-resources closes the S3Object, which releases its connection even when reading
		// fails midway.
		try (S3Object object = client().getObject(bucket, key)) {
			return readLines(object.getObjectContent());
		}
	}

	/**
	 * @return the object's content as stored; the caller closes it.
	 */
	public InputStream getStorageInputStream(String bucket, String key) {
		// The stream holds a connection until it is read to the end or closed.
		return client().getObject(bucket, key).getObjectContent();
	}

	public boolean doesObjectExist(String bucket, String key) {
		return client().doesObjectExist(bucket, key);
	}

	/**
	 * @return every key that starts with the prefix, at any depth.
	 */
	public List<String> listings(String bucket, String prefix) {
		List<String> keys = new ArrayList<>();
		ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket).withPrefix(prefix);
		ListObjectsV2Result result;
		do {
			// The first request has no continuation token, and each later one carries the token of
			// the previous page. The loop stops when a page is not truncated.
			result = client().listObjectsV2(request);
			for (S3ObjectSummary summary : result.getObjectSummaries()) {
				keys.add(summary.getKey());
			}
			request.setContinuationToken(result.getNextContinuationToken());
		} while (result.isTruncated());
		return keys;
	}

	/**
	 * @return the entries directly inside the folder: sub-folders (ending in "/") and then files,
	 *         as full keys.
	 */
	public List<String> listingsFirstLevel(String bucket, String folder) {
		List<String> folders = new ArrayList<>();
		List<String> files = new ArrayList<>();
		// Example: folder "shared/2024" becomes prefix "shared/2024/". With "/" as delimiter, the
		// key "shared/2024/3/x" comes back only as the common prefix "shared/2024/3/", while
		// "shared/2024/a.log" is a file. A blank folder lists the bucket's top level.
		String prefix = asFolder(folder);
		ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket)
				.withPrefix(prefix).withDelimiter(SEP);
		ListObjectsV2Result result;
		do {
			result = client().listObjectsV2(request);
			folders.addAll(result.getCommonPrefixes());
			for (S3ObjectSummary summary : result.getObjectSummaries()) {
				// the folder's own marker object is not an entry of the folder
				if (!summary.getKey().equals(prefix)) {
					files.add(summary.getKey());
				}
			}
			request.setContinuationToken(result.getNextContinuationToken());
		} while (result.isTruncated());
		// The folders of all pages come first, then the files, each in the order the server
		// returned them.
		folders.addAll(files);
		return folders;
	}

	/**
	 * @return the full keys of the files directly inside the folder whose name contains the token.
	 */
	public List<String> listingFiles(String bucket, String folder, String token) {
		return filterFiles(listingsFirstLevel(bucket, folder), token);
	}

	/**
	 * Same answer as listingFiles: the files directly inside the folder whose name contains the
	 * token.
	 */
	public List<String> listFromPrefixOnly(String bucket, String folder, String token) {
		return listingFiles(bucket, folder, token);
	}

	/**
	 * Deletes the object and, when the key names a folder, every object under it.
	 */
	public void deleteFile(String bucket, String key) {
		AmazonS3 client = client();
		// The trailing "/" limits the listing to the folder's contents, so deleting "logs" removes
		// "logs/..." but not "logs2".
		List<String> keys = listings(bucket, asFolder(key));
		// A plain key is deleted itself as well, even when nothing lies under it. A key ending in
		// "/" removes only what the listing found.
		if (!key.endsWith(SEP)) {
			keys.add(key);
		}
		for (int from = 0; from < keys.size(); from += DELETE_BATCH) {
			// Example: 2,500 keys are deleted in three requests of 1,000, 1,000 and 500 keys.
			// Quiet mode makes the response report only failures.
			List<String> batch = keys.subList(from, Math.min(keys.size(), from + DELETE_BATCH));
			client.deleteObjects(new DeleteObjectsRequest(bucket).withKeys(batch.toArray(new String[0])).withQuiet(true));
		}
		s_logger.info("Deleted " + keys.size() + " object(s) at " + bucket + SEP + key);
	}

	protected AmazonS3 client() {
		return S3ClientFactory.withEndPointURL();
	}

	protected static String asFolder(String folder) {
		if (!StringUtil.isValid(folder)) {
			return "";
		}
		// The separator is added only once, so "a" and "a/" both give "a/". Null or blank gives
		// "", the bucket root.
		return folder.endsWith(SEP) ? folder : folder + SEP;
	}

	/**
	 * @return the keys that are files (not folders) whose last segment contains the token.
	 */
	protected static List<String> filterFiles(List<String> keys, String token) {
		List<String> files = new ArrayList<>();
		for (String key : keys) {
			// Keys ending in "/" are the folders from listingsFirstLevel, and they are never
			// returned.
			if (key.endsWith(SEP)) {
				continue;
			}
			// lastIndexOf gives -1 for a key without "/", so the whole key is taken as the name.
			String name = key.substring(key.lastIndexOf(SEP) + 1);
			if (token == null || name.contains(token)) {
				files.add(key);
			}
		}
		return files;
	}

	/**
	 * @return the UTF-8 lines of the stream, unpacking gzip or zip content; closes the stream.
	 */
	protected static List<String> readLines(InputStream stream) throws IOException {
		try (InputStream in = new BufferedInputStream(stream)) {
			// mark(4) lets the two header bytes be read and then reset, so the chosen decoder
			// still sees the stream from its first byte. An empty stream gives -1 twice and is
			// read as plain text with no lines.
			in.mark(4);
			int first = in.read();
			int second = in.read();
			in.reset();
			List<String> lines = new ArrayList<>();
			// 0x1f 0x8b is the gzip header and "PK" is the zip header; any other content is read
			// as plain text.
			if (first == 0x1f && second == 0x8b) {
				addLines(new GZIPInputStream(in), lines);
			}
			else if (first == 'P' && second == 'K') {
				ZipInputStream zip = new ZipInputStream(in);
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					// The lines of all non-directory entries go into one list, with nothing
					// marking where one file ends.
					if (!entry.isDirectory()) {
						addLines(zip, lines);
					}
				}
			}
			else {
				addLines(in, lines);
			}
			return lines;
		}
	}

	/** Reads without closing, so a zip stream can go on to its next entry. */
	private static void addLines(InputStream in, List<String> lines) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
	}
}
