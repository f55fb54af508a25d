package com.renvalor.util;

import com.google.cloud.ServiceRpc;
import com.google.cloud.storage.StorageOptions;
import com.google.cloud.storage.contrib.nio.testing.LocalStorageHelper;
import com.google.cloud.storage.spi.StorageRpcFactory;

/**
 * Registered in the tests' META-INF/services, where Google's client looks for its transport: every GCS client the
 * program builds in the tests talks to google-cloud-nio's in-memory storage instead of a server.
 */
public class LocalGCSRpcFactory implements StorageRpcFactory {

	@Override
	public ServiceRpc create(StorageOptions options) {
		return new LocalStorageHelper.FakeStorageRpcFactory().create(options);
	}
}
