package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitoringToolsLoaderTest {

	@TempDir
	Path uploadDir;

	private String oldUploadDir;

	@AfterEach
	void restoreUploadDir() {
		if (oldUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", oldUploadDir);
		}
	}

	@Test
	void readsTheFileInTheUploadFolderAndGivesEmptySettingsWithoutIt() throws Exception {
		oldUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		assertNull(MonitoringToolsLoader.getMonitoringConfigData().getYcAgentPort());

		Files.write(uploadDir.resolve("monitoring-tools.json"),
				"{\"ycAgentPort\": 8085, \"ycAgentProtocol\": \"https\", \"elkApiUrl\": \"http://localhost:9200\"}"
						.getBytes(StandardCharsets.UTF_8));
		MonitoringToolsLoader.MonitoringConfig config = MonitoringToolsLoader.getMonitoringConfigData();
		assertEquals("8085", config.getYcAgentPort());
		assertEquals("https", config.getYcAgentProtocol());
		assertEquals("http://localhost:9200", config.getElkApiUrl());
		assertNull(config.getNewRelicApiKey());
	}
}
