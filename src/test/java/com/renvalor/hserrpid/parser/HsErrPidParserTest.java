/*
 * Reads a crash file from the test resources and checks that it is recognized by its name or its
 * content. It then parses the file with HsErrPidParser.analyze and passes the result to
 * HsErrPidAnalysisOrchestrator.analyze, which gives the JRE version and the crash reasons. The
 * last test overwrites one line with a compiled Java frame and expects a different frame type and
 * reason.
 */
package com.renvalor.hserrpid.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.hserrpid.ReasonType;
import com.renvalor.hserrpid.analyzer.HsErrPidAnalysisOrchestrator;
import com.renvalor.hserrpid.entity.FrameType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A hand-made crash file (src/test/resources/hserrpid): a JavaThread that crashed in native code.
 */
class HsErrPidParserTest {

	private static final String NAME = "hs_err_pid4242.log";

	private static Path file() throws Exception {
		// The classpath resource is turned into a URI and then a Path, so Files can read it. This
		// needs the resources to lie on disk rather than inside a jar.
		return Paths.get(HsErrPidParserTest.class.getResource("/hserrpid/" + NAME).toURI());
	}

	@Test
	void crashFilesAreKnownByNameOrByTheirHeader() throws Exception {
		List<String> lines = Files.readAllLines(file(), StandardCharsets.UTF_8);

		// The name "crash.txt" says nothing, so recognition here rests on the file's content.
		assertTrue(HsErrPidParser.isHsErrPidFile(lines, "crash.txt"));
		// With null lines, the file name alone is enough.
		assertTrue(HsErrPidParser.isHsErrPidFile(null, NAME));
		assertFalse(HsErrPidParser.isHsErrPidFile(List.of("2026-12-15T00:00:00.000+0000: [GC (Allocation Failure)"), "gc.log"));
		// Neither lines nor a name gives false rather than an exception.
		assertFalse(HsErrPidParser.isHsErrPidFile(null, null));
	}

	@Test
	void parsedFileIsAnalysedAsANativeCodeCrash() throws Exception {
		List<String> lines = Files.readAllLines(file(), StandardCharsets.UTF_8);

		HsErrPid hsErrPid = HsErrPidParser.analyze(lines, NAME);
		// The analyzer takes the parsed object together with the file's path and its original
		// name. That name comes back unchanged from getOrignalFileName below.
		HsErrPidAnalysisResult result = HsErrPidAnalysisOrchestrator.analyze(hsErrPid, file().toString(), NAME);

		assertEquals("main", hsErrPid.getCurrentThread().getName());
		assertEquals("4243", hsErrPid.getCurrentThread().getNativeId());
		assertEquals(FrameType.C, hsErrPid.getProblematicFrameType());
		// Both Java threads and the VMThread line of "Other Threads", whose bracket holds no state.
		assertEquals(3, hsErrPid.getThreads().size());
		assertEquals("/tmp/core.4242", hsErrPid.getCoredumpLocation());
		assertEquals("Ubuntu 20.04.2 LTS", hsErrPid.getSysData().getOs());
		assertEquals("8.0_292-b10", result.getJreVersion());
		assertEquals(NAME, result.getOrignalFileName());
		assertEquals(1, result.getCrashReasons().size());
		assertEquals(ReasonType.NATIVE_CODE_CRASH, result.getCrashReasons().get(0).getReasonType());
		assertTrue(hsErrPid.getProblematicFrame().startsWith("[libnative.so+0x1a2b]"), hsErrPid.getProblematicFrame());
	}

	/** A compiled Java frame is named up to its return type, and its crash is one in compiled code. */
	@Test
	void compiledJavaFrameKeepsItsMethodName() throws Exception {
		List<String> lines = new ArrayList<>(Files.readAllLines(file(), StandardCharsets.UTF_8));
		// Overwrites the line at index 8 with a "J" frame. The assertions below rely on that line
		// being the one the parser reads as the problematic frame.
		lines.set(8, "# J 42 C2 com.example.Validator.check()V (12 bytes) @ 0x00007f3c1d2e3f40 [0x00007f3c1d2e3f00+0x40]");

		HsErrPid hsErrPid = HsErrPidParser.analyze(lines, NAME);
		assertEquals(FrameType.J, hsErrPid.getProblematicFrameType());
		// The frame name keeps the parameter list "()" but drops the return type "V", the byte
		// count and the addresses.
		assertEquals("com.example.Validator.check()", hsErrPid.getProblematicFrame());
		HsErrPidAnalysisResult result = HsErrPidAnalysisOrchestrator.analyze(hsErrPid, file().toString(), NAME);
		assertEquals(ReasonType.COMPILED_CODE_CRASH, result.getCrashReasons().get(0).getReasonType());
	}
}
