/*
 * Loads the monitoring tool settings from monitoring-tools.json in the upload folder into a
 * MonitoringConfig through Gson. Every failure, from an unset folder through a missing file to
 * malformed JSON, is logged and answered with an all-null config, so callers need no null check on
 * the result but must check each field.
 */
package com.renvalor.util;

import com.google.gson.Gson;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the settings of the monitoring tools whose alerts start captures, from
 * monitoring-tools.json in the upload folder, e.g.
 * {"ycAgentPort": "8085", "ycAgentProtocol": "http", "newRelicApiUrl": "...", "newRelicApiKey": "...",
 *  "dynatraceApiUrl": "...", "dynatraceAuthToken": "...", "elkApiUrl": "...", "elkAuthToken": "..."}.
 */
public class MonitoringToolsLoader {

	private final static Logger s_logger = LogManager.getLogger(MonitoringToolsLoader.class);

	private static final String FILE_NAME = "monitoring-tools.json";

	/**
	 * @return the settings in the file, read anew on each call; empty settings (all null) when the
	 *         file is missing or unreadable. Never null.
	 */
	public static MonitoringConfig getMonitoringConfigData() {
		// Nothing is cached, so edits to the file apply on the next call without a restart.
		String uploadDir = FileUtil.getUploadDir();
		if (!StringUtil.isValid(uploadDir)) {
			s_logger.error("uploadDir is not set, so " + FILE_NAME + " can't be read");
			return new MonitoringConfig();
		}
		File file = new File(uploadDir, FILE_NAME);
		if (!file.isFile()) {
			s_logger.error(file.getAbsolutePath() + " not found");
			return new MonitoringConfig();
		}
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			// Gson fills the private fields by matching JSON keys to field names; unknown keys are
			// ignored and missing ones stay null.
			MonitoringConfig config = new Gson().fromJson(reader, MonitoringConfig.class);
			// Gson returns null for an empty file, which this fallback covers.
			return config != null ? config : new MonitoringConfig();
		} catch (Exception e) {
			s_logger.error("Failed to read " + file.getAbsolutePath() + ": " + ExceptionUtil.getDetails(e));
			return new MonitoringConfig();
		}
	}

	/**
	 * The settings of monitoring-tools.json.
	 */
	public static class MonitoringConfig {
		private String ycAgentPort;
		private String ycAgentProtocol;
		private String newRelicApiUrl;
		private String newRelicApiKey;
		private String dynatraceApiUrl;
		private String dynatraceAuthToken;
		private String elkApiUrl;
		private String elkAuthToken;

		public String getYcAgentPort() {
			return ycAgentPort;
		}

		public String getYcAgentProtocol() {
			return ycAgentProtocol;
		}

		public String getNewRelicApiUrl() {
			return newRelicApiUrl;
		}

		public String getNewRelicApiKey() {
			return newRelicApiKey;
		}

		public String getDynatraceApiUrl() {
			return dynatraceApiUrl;
		}

		public String getDynatraceAuthToken() {
			return dynatraceAuthToken;
		}

		public String getElkApiUrl() {
			return elkApiUrl;
		}

		public String getElkAuthToken() {
			return elkAuthToken;
		}
	}
}
