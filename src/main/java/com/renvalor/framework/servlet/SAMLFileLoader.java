package com.renvalor.framework.servlet;

import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;

import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds SAML settings from saml.xml by merging a remote-storage copy and a local copy. The merged
 * result is cached.
 */
public class SAMLFileLoader
{
	private static final Logger s_logger = LogManager.getLogger(SAMLFileLoader.class);

	private static Properties s_samlProperties;

	/**
	 * Loaded on the first call and reused until reset(). Every caller receives the same Properties
	 * object.
	 */
	protected static Properties getSamlProperties()
	{
		if (s_samlProperties == null) {
			s_samlProperties = loadSamlProperties();
		}
		return s_samlProperties;
	}

	protected static Properties loadSamlProperties()
	{
		s_logger.info("saml.xml initialization started");
		// The result is empty, not null, when neither source yields entries.
		Properties samlProperty = new Properties();

		// load from remote storage
		Properties remoteSamlProperty = loadFromRemoteStorage();
		if (remoteSamlProperty != null) {
			s_logger.info("saml.xml loaded from remote storage");
			samlProperty.putAll(remoteSamlProperty);
		}
		// load from local storage
		Properties localSamlProperty = loadFromLocalStorage();
		if (localSamlProperty != null) {
			s_logger.info("saml.xml loaded from local storage");
			samlProperty.putAll(localSamlProperty);
		}
		/*
		 * Note: If an entry is present both in the local and remote storage configuration file, then local storage entry will be used.
		 */

		return samlProperty;
	}

	/**
	 * Expects the XML Properties format. Returns null when storage is unconfigured or any read or
	 * parse fails, so loading continues with the local copy alone.
	 */
	private static Properties loadFromRemoteStorage()
	{
		try {
			// Check if storage is configured or not.
			if (!StorageConfigurations.isStorageConfigured()) {
				s_logger.info("saml.xml will not be read from remote storage. Since no storage configuration is present.");
				return null;
			}

			// retrieve reader object
			StorageReader reader = StorageUtil.getReader();
			// pull file from remote storage
			InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), "saml.xml");
			Properties remoteSamlProperty = new Properties();
			remoteSamlProperty.loadFromXML(iStream);

			return remoteSamlProperty;
		} catch (Exception e) {
			s_logger.info("Failed to read saml.xml from remote storage.");
			return null;
		}
	}

	private static Properties loadFromLocalStorage()
	{
		return FileUtil.loadSamlProperties();
	}

	/**
	 * Drops the cache so the next getSamlProperties() call reloads both sources.
	 */
	public static void reset()
	{
		s_samlProperties = null;
	}
}
