package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastThreadTest {

	@TempDir
	Path folder;

	private Path copy(String name) throws Exception {
		Path dump = folder.resolve(name);
		Files.copy(Paths.get(FastThreadTest.class.getResource("/fastthread/" + name).toURI()), dump);
		return dump;
	}

	@Test
	void mainWritesTheReportNextToTheDumpAndPrintsWhere() throws Exception {
		Path dump = copy("hotspot-jstack.txt");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			FastThread.main(new String[] { dump.toString() });
		} finally {
			System.setOut(out);
		}

		Path report = Paths.get(dump + FastThread.REPORT_SUFFIX);
		assertEquals("Report: " + report.toAbsolutePath(), printed.toString(StandardCharsets.UTF_8).trim());
		assertEquals(new FastThread().run(new String[] { dump.toString() }), Files.readString(report));
		assertFalse(Files.readString(report).isEmpty());
	}

	@Test
	void twoFilesAreComparedAndOneFileWithOneDumpIsNot() throws Exception {
		FastThread fastThread = new FastThread();
		fastThread.run(new String[] { copy("hotspot-jstack.txt").toString(), copy("javacore.txt").toString() });
		assertNotNull(fastThread.getComparativeResult());
		assertEquals(2, fastThread.getComparativeResult().getAnalysisResults().size());

		FastThread single = new FastThread();
		single.run(new String[] { copy("json-dump.json").toString() });
		assertNull(single.getComparativeResult());
	}

	@Test
	void withoutAFileThereIsOnlyTheUsage() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> new FastThread().run(new String[0]));
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			FastThread.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString(StandardCharsets.UTF_8).contains(FastThread.USAGE));
	}
}
