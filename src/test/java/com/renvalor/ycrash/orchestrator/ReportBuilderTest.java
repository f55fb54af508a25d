/*
 * Checks ReportBuilder, which turns one incident folder under uploadDir into a YCrashResult. Each
 * test writes the agent's files by hand into the folder that the request's ou, de, app and ts
 * parameters point to: metadata, notes, df, vmstat, dmesg and the API responses of the GC, thread
 * and heap analyses. It then checks what build, doTopAnalysis and the file checks read from that
 * folder. setUp saves any existing uploadDir property and tearDown restores it, so the temporary
 * folder replaces it only for one test.
 */
package com.renvalor.ycrash.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * ReportBuilder on a small incident folder written by hand.
 */
class ReportBuilderTest {

	@TempDir
	Path uploadDir;

	/**
	 * Holds the uploadDir value from before the test, or null when it was unset; in that case
	 * tearDown clears the property, because System.setProperty does not accept null.
	 */
	private String savedUploadDir;

	private Path dir;

	@BeforeEach
	void setUp() throws Exception {
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
		// The path mirrors request(): below ycrash/<ou>, the ts date becomes year, month and day
		// folders, then come de and app, and the time with its dashes is the last folder.
		dir = Files.createDirectories(uploadDir.resolve("ycrash/acme/2024/03/07/host1/shop/10-15-30"));
	}

	@AfterEach
	void tearDown() {
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
	}

	/**
	 * Each call returns a new request for the same incident, so a test can change one parameter on
	 * its copy without touching the others.
	 */
	private static MockHttpServletRequest request() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/yc-report.jsp");
		request.setParameter("ou", "acme");
		request.setParameter("de", "host1");
		request.setParameter("app", "shop");
		request.setParameter("ts", "2024-03-07T10-15-30");
		return request;
	}

	/**
	 * Writes each argument as one line; with no lines it creates an empty file, which is enough
	 * for marker files whose presence alone is checked.
	 */
	private void write(String file, String... lines) throws Exception {
		Files.write(dir.resolve(file), Arrays.asList(lines));
	}

	@Test
	void incidentFolderBecomesResultWithRootCauses() throws Exception {
		write("metadata.txt", "hostName=host1", "appName=shop", "OS - Linux");
		write("notes.txt", "tags=checkout", "gcError=0");
		write("df.txt", "Filesystem     1K-blocks     Used Available Use% Mounted on",
				"/dev/vda       100000000 95000000   5000000  95% /",
				"tmpfs            1000000     1000    999000   1% /dev/shm");
		write("vmstat.txt", "procs -----------memory---------- ---swap-- -----io---- -system-- ------cpu-----",
				" r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st",
				" 2  0      0 4000000  42264 919992    0    0   107   126  486 1331 50  5 45  0  0");
		write("dmesg.txt", "[    0.000000] Linux version 6.1");
		write("gc-api-response.json", "{\"isSuccess\":true,\"problem\":[{\"level\":\"SEVERE\",\"description\":\"Long pauses\"}]}");
		write("td-api-response.json", "{\"isSuccess\":false,\"fault\":{\"reason\":\"Failed to parse\"}}");

		// build reads each file that is present and leaves a part null when its file is missing.
		YCrashResult result = ReportBuilder.build(request());
		assertTrue(result.isValid());
		assertEquals("host1", result.getMetaData().getHostName());
		assertEquals("checkout", result.getNotes().getTags());
		assertEquals("[    0.000000] Linux version 6.1", result.getDmesg());
		assertNotNull(result.getVmStatResult());
		assertNotNull(result.getGcResult());
		// a failure answer is no analysis
		assertNull(result.getThreadResult());
		// No top.txt was written, so there is no top analysis either.
		assertNull(result.getTopResult());

		// the disk at 95% comes first and is a root cause, as are the GC problems
		List<DFData> dfDatas = result.getDfDatas();
		assertEquals("/dev/vda", dfDatas.get(0).getFileSystem());
		Map<Pattern.Effect, List<ProblemCountDescription>> problems = result.getRcaReport().getProblemCountMap();
		// Flattens every effect's list into the patterns found, so the check doesn't depend on
		// which effect DISK_USAGE or GC is filed under; the list doubles as the failure message.
		List<Pattern> patterns = problems.values().stream().flatMap(List::stream).map(ProblemCountDescription::getPattern).toList();
		assertTrue(patterns.contains(Pattern.DISK_USAGE), patterns.toString());
		assertTrue(patterns.contains(Pattern.GC), patterns.toString());
	}

	@Test
	void missingIncidentGivesEmptyResultAndFileChecksFollowTheFolder() throws Exception {
		MockHttpServletRequest other = request();
		other.setParameter("de", "host9");
		// A different de points at a folder that doesn't exist, and a request with no parameters
		// names no folder at all; both give a result whose isValid is false instead of throwing.
		assertFalse(ReportBuilder.build(other).isValid());
		assertFalse(ReportBuilder.build(new MockHttpServletRequest()).isValid());

		// Before any file is written there is no GC response, and a missing HD response counts as
		// invalid.
		assertFalse(ReportBuilder.doesGCFileExist(request()));
		assertFalse(ReportBuilder.isValidHDResponse(request()));
		// doesGCFileExist checks only that the file is there; an empty JSON object is enough.
		write("gc-api-response.json", "{}");
		write("hd-analysis-in-progress.txt");
		assertTrue(ReportBuilder.doesGCFileExist(request()));
		assertTrue(ReportBuilder.doesHDAnalysisInProgressFileExist(request()));
		// The in-progress marker is a separate file: it exists while hd-api-response.json does
		// not, and it does not make doesHDFileExist true.
		assertFalse(ReportBuilder.doesHDFileExist(request()));

		write("hd-api-response.json", "{\"isSuccess\":false,\"fault\":{\"reason\":\"Out of memory\"}}");
		assertTrue(ReportBuilder.doesHDFileExist(request()));
		// An HD response with isSuccess false exists but is not valid. Overwriting it with
		// isSuccess true and an empty problems list makes it valid, so each call reads the current
		// file again.
		assertFalse(ReportBuilder.isValidHDResponse(request()));
		write("hd-api-response.json", "{\"isSuccess\":true,\"totalSize\":\"12 MB\",\"problems\":[]}");
		assertTrue(ReportBuilder.isValidHDResponse(request()));
	}

	@Test
	void topAnalysisAloneReadsTopAndPs() throws Exception {
		write("top.txt", "top - 10:15:31 up 42 min,  0 user,  load average: 1.00, 0.50, 0.25",
				"Tasks: 100 total,   1 running,  99 sleeping,   0 stopped,   0 zombie",
				"%Cpu(s): 50.0 us,  5.0 sy,  0.0 ni, 45.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st",
				"MiB Mem :   8000.0 total,   4000.0 free,   3000.0 used,   1000.0 buff/cache",
				"MiB Swap:      0.0 total,      0.0 free,      0.0 used.   4500.0 avail Mem",
				"",
				"  PID USER      PR  NI    VIRT    RES    SHR S  %CPU  %MEM     TIME+ COMMAND",
				" 4242 app       20   0 9508504 272284  31364 S  95.0   3.4   1:03.51 java");
		// doTopAnalysis works without build, reading top.txt from the same incident folder; the
		// table is keyed by the PID column as a long, here 4242.
		YCrashResult result = ReportBuilder.doTopAnalysis(request(), Workflow.RCA);
		assertNotNull(result.getTopResult().getTable().get(4242L));
		// With no parameters there is no folder, yet a result still comes back, only with a null
		// top result.
		assertNull(ReportBuilder.doTopAnalysis(new MockHttpServletRequest(), Workflow.RCA).getTopResult());
	}
}
