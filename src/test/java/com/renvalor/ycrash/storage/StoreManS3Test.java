/*
 * Starts a local S3ProxyServer over uploadDir for each test and checks that StoreMan, once
 * getInstance finds remote storage, keeps incident files as keys of the bucket. The first test
 * drives StoreMan directly: it computes the folder, creates and appends files, reads metadata and
 * notes back, then deletes the folder. The second posts artefacts through YCReceiverServlet and
 * builds the report from the bucket with ReportBuilder. request() fixes ou, de, app and ts, so
 * every call maps to the same DIR.
 */
package com.renvalor.ycrash.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.util.S3ProxyServer;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The incident storage on S3: a storage configuration in uploadDir points the AWS SDK at the
 * served S3 server (s3proxy) on this machine.
 */
class StoreManS3Test {

	private static final String BUCKET = "incidents";
	/**
	 * Built from ou acme, the date 2024/03/07 from ts, de host1, app shop and the time 10-15-30;
	 * bucket keys always use '/', unlike local paths, which use File.separator.
	 */
	private static final String DIR = "ycrash/acme/2024/03/07/host1/shop/10-15-30/";

	@TempDir
	Path uploadDir;

	private S3ProxyServer s3;

	@BeforeEach
	void startS3() throws Exception {
		// A new server per test, stopped after it, so objects never carry over between tests.
		s3 = new S3ProxyServer(uploadDir, BUCKET);
	}

	@AfterEach
	void stopS3() throws Exception {
		s3.stop();
	}

	private static MockHttpServletRequest request() {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		request.setParameter("ou", "acme");
		request.setParameter("de", "host1");
		request.setParameter("app", "shop");
		request.setParameter("ts", "2024-03-07T10-15-30");
		return request;
	}

	@Test
	void incidentFilesAreKeysOfTheBucketAndTheFolderIsDeletedWhole() throws Exception {
		StoreMan storeMan = StoreMan.getInstance(request());
		// getInstance decides the storage from the request, and with the configuration in
		// uploadDir it must choose remote.
		assertTrue(storeMan.isRemoteStorage());
		String dir = storeMan.computeStorageDir(request(), Workflow.RCA).toString();
		assertEquals(DIR, dir);

		storeMan.create(dir + "metadata.txt", Arrays.asList("hostName=host1", "appName=shop"));
		storeMan.createOrAppend(dir + "notes.txt", Arrays.asList("gcError=1"));
		// The second append adds to notes.txt instead of replacing it: both gcError and tags read
		// back.
		storeMan.createOrAppend(dir + "notes.txt", Arrays.asList("tags=prod"));
		assertTrue(s3.object(BUCKET, DIR + "metadata.txt") != null);
		assertEquals("host1", storeMan.readMetaData(dir).getHostName());
		assertEquals(1, storeMan.readNotes(dir).getGcError());
		assertEquals("prod", storeMan.readNotes(dir).getTags());
		// The incident URL is rebuilt from the folder path alone, with no file read.
		assertEquals("yc-report.jsp?ou=acme&de=host1&app=shop&ts=2024-03-07T10-15-30", storeMan.transformToIncident(dir).getIncidentURL());

		// Deleting the folder removes every key under its prefix, so both the folder check and the
		// file check fail afterwards.
		storeMan.delete(dir);
		assertFalse(storeMan.getStorageHandler().doesFolderExist(dir));
		assertFalse(storeMan.doesFileExist(dir + "notes.txt"));
	}

	@Test
	void receivedArtefactsAreReportedFromTheBucket() throws Exception {
		String key = "s3-" + UUID.randomUUID();
		new APIAccessDAO().insert(12, key, 1000, 30, "127.0.0.1");
		String[][] artefacts = { { "meta", "hostName=host1\nappName=shop" },
				{ "df", "Filesystem     1K-blocks     Used Available Use% Mounted on\n/dev/vda       100000000 95000000   5000000  95% /" } };
		for (String[] artefact : artefacts) {
			MockHttpServletRequest request = request();
			request.setParameter("apiKey", key);
			request.setParameter("dt", artefact[0]);
			request.setContent(artefact[1].getBytes(StandardCharsets.UTF_8));
			// Each artefact is a separate upload whose dt names it; the df upload is stored as
			// df.txt in the incident folder.
			new YCReceiverServlet().doProcess(request, new MockHttpServletResponse());
		}
		assertTrue(s3.object(BUCKET, DIR + "df.txt") != null);
		// Besides the incident files the receiver writes a per-day registry in the org's date
		// folder, outside the incident folder.
		assertTrue(s3.object(BUCKET, "ycrash/acme/2024/03/07/07-attendance-registry.txt") != null);

		YCrashResult result = ReportBuilder.build(request());
		assertEquals("host1", result.getMetaData().getHostName());
		assertEquals("/dev/vda", result.getDfDatas().get(0).getFileSystem());
		// The receiver updates the notes during the uploads, so IC reads 1 without any note being
		// written here.
		assertEquals(1, result.getNotes().getIC());
	}
}
