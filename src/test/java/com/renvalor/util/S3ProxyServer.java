package com.renvalor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;

/**
 * The served S3 server (org.gaul:s3proxy, filesystem backend) in this JVM on a free port of
 * 127.0.0.1, the same port for each server of the JVM, with the settings README gives for running
 * its jar. Starting it creates the buckets named, points uploadDir at the given folder and writes
 * storage.json there (the first bucket is the configured one), so that the program's storage
 * classes use it; stop() undoes both. The program reads storage.json once, so a test class that
 * uses this server runs in a JVM of its own (pom.xml's storage-tests execution).
 */
public class S3ProxyServer {

	public static final String ACCESS_KEY = "AK";

	public static final String SECRET_KEY = "SK";

	/** The port of the JVM's first server, which the storage.json read once names. */
	private static int s_port;

	private final Path uploadDir;
	private final String savedUploadDir;
	private final BlobStoreContext context;
	private final S3Proxy s3Proxy;

	/**
	 * Serves the buckets named from a folder below uploadDir; the first is the configured one.
	 */
	public S3ProxyServer(Path uploadDir, String... buckets) throws Exception {
		this.uploadDir = uploadDir;
		Properties properties = new Properties();
		properties.setProperty("s3proxy.endpoint", "http://127.0.0.1:" + s_port);
		properties.setProperty("s3proxy.authorization", "aws-v2-or-v4");
		properties.setProperty("s3proxy.identity", ACCESS_KEY);
		properties.setProperty("s3proxy.credential", SECRET_KEY);
		// the writer asks for server-side encryption, which s3proxy does not implement
		properties.setProperty("s3proxy.ignore-unknown-headers", "true");
		properties.setProperty("jclouds.provider", "filesystem-nio2");
		properties.setProperty("jclouds.identity", "local");
		properties.setProperty("jclouds.credential", "local");
		properties.setProperty("jclouds.filesystem.basedir", Files.createDirectories(uploadDir.resolve("s3proxy")).toString());
		context = ContextBuilder.newBuilder("filesystem-nio2").overrides(properties).build(BlobStoreContext.class);
		for (String bucket : buckets) {
			context.getBlobStore().createContainerInLocation(null, bucket);
		}
		s3Proxy = S3Proxy.Builder.fromProperties(properties).blobStore(context.getBlobStore()).build();
		s3Proxy.start();
		while (!"STARTED".equals(s3Proxy.getState())) {
			Thread.sleep(10);
		}
		s_port = s3Proxy.getPort();
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		String config = "{\"type\": \"s3\", \"endPointURL\": \"" + endPointURL() + "\", \"accessKey\": \"" + ACCESS_KEY
				+ "\", \"secretKey\": \"" + SECRET_KEY + "\", \"bucketName\": \"" + buckets[0] + "\"}";
		Files.write(uploadDir.resolve(StorageConfigurations.FILE_NAME), config.getBytes(StandardCharsets.UTF_8));
	}

	/** The address storage.json names. */
	public String endPointURL() {
		return "http://127.0.0.1:" + s3Proxy.getPort();
	}

	/** The stored object's content, or null when there is none. */
	public byte[] object(String bucket, String key) throws IOException {
		BlobStore blobStore = context.getBlobStore();
		Blob blob = blobStore.getBlob(bucket, key);
		if (blob == null) {
			return null;
		}
		try (InputStream in = blob.getPayload().openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Removes storage.json, puts uploadDir back and stops the server.
	 */
	public void stop() throws Exception {
		Files.deleteIfExists(uploadDir.resolve(StorageConfigurations.FILE_NAME));
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
		s3Proxy.stop();
		context.close();
	}
}
