/*
 * Test helper that loads named logs from the /gc classpath folder as UTF-8 lines and runs them
 * through DiamondGCParserOrchestrator.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads the test logs under src/test/resources/gc and parses them as the program does.
 */
final class GCLogs {

	static List<String> lines(String name) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(GCLogs.class.getResourceAsStream("/gc/" + name), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.toList());
		} catch (Exception e) {
			// Any read failure, including a missing resource, which fails when the null stream is
			// wrapped, is rethrown unchecked and names the file.
			throw new IllegalStateException(name, e);
		}
	}

	static GCLog parse(String name) {
		return new DiamondGCParserOrchestrator().parse(lines(name));
	}

	/**
	 * The event at that position in log order; out of range throws from List.get.
	 */
	static GCEvent event(GCLog gcLog, int index) {
		return gcLog.getGcEvents().get(index);
	}
}
