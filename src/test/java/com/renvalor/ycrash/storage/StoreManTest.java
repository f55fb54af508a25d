/*
 * Runs StoreMan.getLocalDisk against a temporary uploadDir that is set as a system property before
 * each test and restored afterwards. The tests cover how computeStorageDir turns request
 * parameters, a path parameter or an API key into folders for the RCA and M3 workflows, and which
 * inputs it rejects. They also read a folder back as WhereWhenWho and Incident, collect notes
 * across several writes, read M3 metric files by day and list dated folders.
 */
package com.renvalor.ycrash.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.util.NotesUtil;

import java.io.File;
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
 * StoreMan on local disk under a temporary uploadDir: the folder layout, notes and M3 metrics.
 */
class StoreManTest {

	@TempDir
	Path uploadDir;

	private String savedUploadDir;

	/**
	 * The field is created before setUploadDir runs, yet every asserted path lies under the
	 * temporary dir, so the root must be read from the property at each call.
	 */
	private final StoreMan storeMan = StoreMan.getLocalDisk();

	@BeforeEach
	void setUploadDir() {
		// Keeping the previous value lets restoreUploadDir put back a setting made outside this
		// class instead of clearing it.
		savedUploadDir = System.getProperty("uploadDir");
		System.setProperty("uploadDir", uploadDir.toString());
	}

	@AfterEach
	void restoreUploadDir() {
		if (savedUploadDir == null) {
			System.clearProperty("uploadDir");
		} else {
			System.setProperty("uploadDir", savedUploadDir);
		}
	}

	private static MockHttpServletRequest incidentRequest() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("ou", "acme");
		request.setParameter("de", "host1");
		request.setParameter("app", "shop");
		request.setParameter("ts", "2024-03-07T10-15-30");
		return request;
	}

	private String root() {
		// Incidents live under uploadDir/ycrash; M3 metrics go under uploadDir/ycrash-m3.
		return uploadDir + File.separator + "ycrash";
	}

	@Test
	void incidentMonthAndDeviceFolders() {
		MockHttpServletRequest request = incidentRequest();
		String sep = File.separator;
		String month = root() + sep + "acme" + sep + "2024" + sep + "03";

		// The full RCA folder is ou/yyyy/MM/dd/de/app/HH-mm-ss and ends with a separator.
		assertEquals(month + sep + "07" + sep + "host1" + sep + "shop" + sep + "10-15-30" + sep,
				storeMan.computeStorageDir(request, Workflow.RCA).toString());
		// The flags (false, true) stop at the month folder with no trailing separator; (true,
		// false) give ou/de/ without any date.
		assertEquals(month, storeMan.computeStorageDir(request, Workflow.RCA, false, true).toString());
		assertEquals(root() + sep + "acme" + sep + "host1" + sep, storeMan.computeStorageDir(request, Workflow.RCA, true, false).toString());
		assertTrue(storeMan.computeStorageDir(request, Workflow.M3).toString().startsWith(uploadDir + sep + "ycrash-m3" + sep + "acme" + sep));
	}

	@Test
	void coordinatesFromPathApiKeyAndDefaults() {
		String sep = File.separator;
		MockHttpServletRequest byPath = new MockHttpServletRequest();
		byPath.setParameter("path", "acme/2024/03/07/host1/shop/10-15-30");
		// A path parameter in the form ou/yyyy/MM/dd/de/app/time resolves to the same folder as
		// the separate parameters.
		assertEquals(storeMan.computeStorageDir(incidentRequest(), Workflow.RCA).toString(),
				storeMan.computeStorageDir(byPath, Workflow.RCA).toString());

		// no ou: the part before '@' of the agent's API key; no app: "yc"
		MockHttpServletRequest agent = new MockHttpServletRequest();
		agent.setParameter("apiKey", "globex@KEY-1");
		agent.setParameter("de", "host2");
		// The unpadded month and day are padded, so 2024-3-7 becomes 2024/03/07.
		agent.setParameter("ts", "2024-3-7T08-00-00");
		assertEquals(root() + sep + "globex" + sep + "2024" + sep + "03" + sep + "07" + sep + "host2" + sep + "yc" + sep + "08-00-00" + sep,
				storeMan.computeStorageDir(agent, Workflow.RCA).toString());
	}

	@Test
	void namesCannotLeaveTheRootAndAnIncidentMustBeNamed() {
		MockHttpServletRequest request = incidentRequest();
		request.setParameter("de", "../../etc");
		request.setParameter("app", "..");
		String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		// normalize() resolves any ".." before the prefix check, so an escaping folder would fail;
		// the test demands only that the folder stays under root, not how names are rewritten.
		assertTrue(new File(dir).toPath().normalize().startsWith(new File(root()).toPath()), dir);

		MockHttpServletRequest noTs = incidentRequest();
		noTs.removeParameter("ts");
		// A missing ts, an unparsable ts and a path with only three parts are all rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> storeMan.computeStorageDir(noTs, Workflow.RCA));
		MockHttpServletRequest badTs = incidentRequest();
		badTs.setParameter("ts", "yesterday");
		assertThrows(IllegalArgumentException.class, () -> storeMan.computeStorageDir(badTs, Workflow.RCA));
		MockHttpServletRequest shortPath = new MockHttpServletRequest();
		shortPath.setParameter("path", "acme/2024/03");
		assertThrows(IllegalArgumentException.class, () -> storeMan.computeStorageDir(shortPath, Workflow.RCA));
	}

	@Test
	void folderReadsBackAsIncident() {
		String dir = storeMan.computeStorageDir(incidentRequest(), Workflow.RCA).toString();
		// dir already ends with a separator; buildFilePath appends the file name to it.
		storeMan.create(storeMan.buildFilePath(dir, "notes.txt"), Arrays.asList("tags=slow"));

		// The coordinates are parsed from a file path inside the incident folder; the root itself
		// carries none, so it gives null.
		WhereWhenWho www = storeMan.generateWWW(dir + "metadata.txt", true);
		assertEquals("acme", www.ou);
		assertEquals("host1", www.de);
		assertEquals("shop", www.app);
		// timestamp() joins the date and time folders back into the ts form.
		assertEquals("2024-03-07T10-15-30", www.timestamp());
		assertNull(storeMan.generateWWW(root(), false));

		Incident incident = storeMan.transformToIncident(dir);
		assertEquals("yc-report.jsp?ou=acme&de=host1&app=shop&ts=2024-03-07T10-15-30", incident.getIncidentURL());
		assertEquals("slow", incident.getNotes().getTags());
	}

	@Test
	void notesCollectCountsAndTagsAcrossWrites() {
		StringBuilder dir = storeMan.computeStorageDir(incidentRequest(), Workflow.RCA);
		// With no notes file yet the result is null, not an empty Notes.
		assertNull(storeMan.readNotes(dir.toString()));

		// Counts written by error type and lines appended by hand all end up in one notes.txt, and
		// readNotes merges them into a single Notes.
		NotesUtil.writeToNotes(storeMan, NotesParser.ErrorType.GC_ERROR, 2, dir);
		NotesUtil.writeToNotes(storeMan, NotesParser.ErrorType.TD_ERROR, 3, dir);
		storeMan.createOrAppend(dir + "notes.txt", Arrays.asList("tags=manual upload,prod", "IC=4", "AC=1"));

		Notes notes = storeMan.readNotes(dir.toString());
		assertEquals(2, notes.getGcError());
		assertEquals(3, notes.getTdError());
		assertEquals("manual upload,prod", notes.getTags());
		assertEquals(4, notes.getIC());
		assertEquals(1, notes.getAC());
	}

	@Test
	void m3MetricsByDayAndDatedFolders() throws Exception {
		// The file goes into the M3 month folder of acme for 2024/03.
		String file = storeMan.buildFilePath(storeMan.computeStorageDir(incidentRequest(), Workflow.M3, false, true).toString(), "x-macro-cpu.txt");
		storeMan.createOrAppend(file, Arrays.asList("Date:2024-03-06", "23-59-00=12.5", "Date:2024-03-07", "00-01-00=80.0", "00-02-00=81.0"));

		Map<String, List<String>> metrics = storeMan.readM3Metrics(file);
		assertEquals(Arrays.asList("2024-03-06", "2024-03-07"), List.copyOf(metrics.keySet()));
		// Each time=value line gets its day and a 'T' in front, so 00-01-00=80.0 under
		// Date:2024-03-07 becomes 2024-03-07T00-01-00=80.0; days keep their file order.
		assertEquals(Arrays.asList("2024-03-07T00-01-00=80.0", "2024-03-07T00-02-00=81.0"), metrics.get("2024-03-07"));
		// A missing file gives an empty map rather than an exception.
		assertTrue(storeMan.readM3Metrics(file + ".missing").isEmpty());

		String ouDir = uploadDir + File.separator + "ycrash-m3" + File.separator + "acme";
		// Of the months from January to April only 2024/03 exists on disk, so it is the only
		// folder listed.
		assertEquals(Arrays.asList(ouDir + File.separator + "2024" + File.separator + "03"), storeMan.filterFiles(ouDir, "2024-01-15", "2024-04-02"));
		// Days are computed, not listed from disk (no day folders exist): 02-28, 02-29 and 03-01
		// make 3, because 2024 is a leap year.
		List<String> days = storeMan.getFilePaths(ouDir, "2024-02-28", "2024-03-01");
		assertEquals(3, days.size());
		assertTrue(days.get(2).endsWith("2024" + File.separator + "03" + File.separator + "01"));
		// A folder that does not exist gives an empty list.
		assertTrue(storeMan.filterFiles(ouDir + File.separator + "none", "x").isEmpty());
		assertTrue(Files.exists(Path.of(file)));
		assertFalse(storeMan.isRemoteStorage());
	}
}
