/*
 * Writes two logs and an existing zip into a temporary folder, then zips all three into that same
 * zip.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Zipping files of a folder into a zip in that folder: the zip is never zipped into itself.
 */
class CompressUtilTest {

	@TempDir
	Path dir;

	@Test
	void zipsFilesButNotTheTargetItself() throws IOException {
		Files.writeString(dir.resolve("gc.log.1"), "one");
		Files.writeString(dir.resolve("gc.log.2"), "two");
		File target = dir.resolve("GC.zip").toFile();
		// The target already exists with content and is also one of the inputs.
		Files.writeString(target.toPath(), "old zip");

		File[] inputs = { dir.resolve("gc.log.1").toFile(), dir.resolve("gc.log.2").toFile(), target };
		CompressUtil.zipFile(inputs, target);

		// readFileContents on the zip gives the lines of its entries; only "one" and "two" appear,
		// so neither the old content nor the zip itself was added.
		assertEquals(List.of("one", "two"), FileUtil.readFileContents(target.getPath()));
	}
}
